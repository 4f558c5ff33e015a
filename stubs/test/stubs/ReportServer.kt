// Stand-in for the report server (https://api.example/), which can't be had here: answers POST
// getMines and getRecords from stubs/data.json on a free port of this machine.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ReportServer(val data: JSONObject = JSONObject(File("stubs/data.json").readText())) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/getMines") { answer(it) { mines() } }
        server.createContext("/getRecords") { answer(it) { body -> success().put("data", records(body.getString("cid"))) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, reply: (JSONObject) -> JSONObject) {
        val body = JSONObject(exchange.requestBody.reader().readText())
        val answer = if (body.optString("apiKey") == data.getString("apiKey")) reply(body)
            else JSONObject().put("message", "invalid apiKey")
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun success() = JSONObject().put("message", "success")

    private fun records(cid: String) = data.getJSONObject("records").optJSONArray(cid) ?: JSONArray()

    private fun mines(): JSONObject {
        val mines = JSONArray()
        val all = data.getJSONArray("mines")
        for (i in 0 until all.length()) {
            val mine = JSONObject(all.getJSONObject(i).toString())
            mines.put(mine.put("count", records(mine.getString("cid")).length()))
        }
        return success().put("notice", data.getString("notice")).put("appVersion", data.getDouble("appVersion"))
            .put("areas", data.getJSONObject("areas")).put("mines", mines)
    }
}
