/*
 * Loads all mine data once at start with a POST to getMines and keeps it in public fields for the
 * home fragment to read. activityLoaded stays null until that call ends, then turns true or false,
 * so readers must wait for it before using notice, appVersion, areas or mines. Navigation is held
 * as a screen number in LiveData, changed through setScreen and by the back button.
 */
package com.torbevel.odishaminesreport

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Sent as the apiKey field of the getMines body; a server holding another key answers with a
     * message other than success.
     */
    val apiKey = "omr-android-2021"
    // Google's published test ad units.
    val bannerUnitId = "ca-app-pub-3940256099942544/6300978111"
    val interstitialUnitId = "ca-app-pub-3940256099942544/1033173712"
    val appLink = "https://play.google.com/store/apps/details?id=com.torbevel.odishaminesreport"

    private val _screen = MutableLiveData(0)
    val screen: LiveData<Int> = _screen
    var selectedCircle = 0

    var notice = ""
    var appVersion = 0.0
    var areas = JSONObject()
    var mines = JSONArray()

    /**
     * No initial value, so it reads null while the request is in flight; the tests wait on that
     * null.
     */
    private val _activityLoaded = MutableLiveData<Boolean>()
    val activityLoaded: LiveData<Boolean> = _activityLoaded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        (System.getProperty("api.url", "https://api.example/") + "getMines")
            .httpPost()
            .jsonBody(JSONObject().put("apiKey", apiKey).toString())
            .response { _, _, result ->
                try {
                    // Result.get() throws when the request failed, and a body that is not JSON
                    // throws here too; both land in the catch and report false.
                    val jObject = JSONObject(String(result.get()))
                    // Any message but "success" leaves the empty defaults in place and reports
                    // false.
                    val loaded = jObject["message"] == "success"
                    if (loaded) {
                        // A missing key throws and reaches the catch, but fields assigned before
                        // it keep their new values.
                        notice = jObject.getString("notice")
                        appVersion = jObject.getDouble("appVersion")
                        areas = jObject.getJSONObject("areas")
                        mines = jObject.getJSONArray("mines")
                    }
                    // Set after the fields, so an observer that sees true finds the data already
                    // in place.
                    _activityLoaded.value = loaded
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    _activityLoaded.value = false
                }
            }
    }

    fun setScreen(screen: Int) {
        _screen.value = screen
    }

    fun makeToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    // From the report (3) back goes through the second interstitial (4) to the mine list; from
    // the mine list (2) to the area list (1).
    override fun onBackPressed() {
        when (screen.value) {
            3 -> setScreen(4)
            2 -> setScreen(1)
            else -> super.onBackPressed()
        }
    }
}
