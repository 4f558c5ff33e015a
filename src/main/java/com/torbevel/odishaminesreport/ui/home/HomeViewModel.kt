/*
 * Posts an API key and cid as JSON to a records endpoint and turns a successful reply into a
 * complete HTML report of vehicle dispatches. loadDetails is the only entry point: it sends the
 * request, checks the reply's message field and hands the data array to generateTable.
 * generateTable publishes the finished page through finalHtml. Every error path sets failed to
 * true instead, so observers watch both LiveData.
 */
package com.torbevel.odishaminesreport.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.ParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HomeViewModel : ViewModel() {

    /**
     * Computed once per instance from the api.url system property, or the default; getRecords is
     * appended directly, so a configured base needs its own trailing slash.
     */
    private val dataURL = System.getProperty("api.url", "https://api.example/") + "getRecords"

    private val _finalHtml = MutableLiveData<String>()
    val finalHtml: LiveData<String> = _finalHtml

    /**
     * Only ever set to true in this class, by any request, parse or status failure.
     */
    private val _failed = MutableLiveData<Boolean>()
    val failed: LiveData<Boolean> = _failed

    fun loadDetails(apiKey: String, cid: String) {
        // Produces a body like {"apiKey":"k","cid":"c"}.
        val body = JSONObject().put("apiKey", apiKey).put("cid", cid).toString()
        try {
            // Allows 30 seconds to connect and 120 seconds to read the reply, both given in
            // milliseconds.
            dataURL
                .httpPost()
                .jsonBody(body)
                .timeout(30000)
                .timeoutRead(120000)
                .response { _, _, result ->  // request, response, result
                when (result) {
                    is Result.Success -> try {
                        val data = result.get()
                        val jObject = JSONObject(String(data))
                        // A missing message key throws JSONException, which lands in the catch
                        // below.
                        val status = jObject["message"] as String
                        // Any status other than exactly "success" is treated as a failure and no
                        // HTML is published.
                        if (status == "success") {
                            val vehicles = jObject["data"] as JSONArray
                            // Runs inside this try, so a record missing any field makes getString
                            // throw JSONException; the result is failed set to true, not a partial
                            // table.
                            generateTable(vehicles)
                        }
                        else
                            _failed.value = true
                    } catch (e: JSONException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                        _failed.value = true
                    }
                    is Result.Failure -> {
                        // Covers transport and HTTP errors that Fuel reports as a Failure result.
                        FirebaseCrashlytics.getInstance().recordException(result.error)
                        result.error.printStackTrace()
                        _failed.value = true
                        }
                    }
                }
        } catch (e: FuelError) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
            _failed.value = true
        }
    }

    /**
     * Builds the page by string concatenation: head, a header row, one row per record, then the
     * closing tags. An empty array yields a table with only the header row.
     */
    private fun generateTable(vehicles: JSONArray) {

        // These asset paths are relative, so they resolve against whatever base URL the page is
        // loaded with.
        var tableData = "<html><head><link rel=\"stylesheet\" href=\"bootstrap.min.css\"><script src=\"jquery.min.js\"></script><script src=\"bootstrap.min.js\"></script>"
        tableData += "<body style=\"padding:20px;\"><div class=\"header\"><h2>Mines Report</h2></div><hr/><div><table class=\"table table-bordered table-striped\"><tr><thead class=\"dark\"><th>SI.No</th><th>Vehicle No.</th><th>Mineral " +
                "Name</th><th>Source</th><th>Destination</th><th>Licensee " +
                "Name</th><th>Transporter</th><th>TP No.</th><th>Weight</th><th>Departure " +
                "Time</th></thead></tr>"

        // Serial numbers start at 1 and rise per appended row; for three records the rows read 1,
        // 2, 3.
        var slNo = 1
        for (index in 0 until vehicles.length()) {
            val vehicle = vehicles.getJSONObject(index)
            val vehicleNo = vehicle.getString("vehicleno")
            val mineralName = vehicle.getString("mineral")
            val licenseeName = vehicle.getString("licenseename")
            val outPlace = vehicle.getString("destination")
            val weight = vehicle.getString("weight")
            // The source field fills the Source column and destination fills the next one,
            // matching the header order.
            val pitName = vehicle.getString("source")
            val tpno = vehicle.getString("tpno")
            val departureTime = vehicle.getString("departuretime")
            val transportName = vehicle.getString("transporter")
            try {
                tableData += "<tr><td>$slNo</td><td>$vehicleNo</td>" +
                        "<td>$mineralName</td><td>$pitName</td>" +
                        "<td>$outPlace</td><td>$licenseeName</td><td>$transportName</td><td>$tpno</td><td>$weight</td><td>$departureTime</td></tr>"

                slNo++
            } catch (e: ParseException){
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                _failed.value = true

            }
        }

        tableData += "</table></div></body></html>"
        // Assigned once after the loop, so observers only ever receive the finished document.
        _finalHtml.value = tableData
    }
}
