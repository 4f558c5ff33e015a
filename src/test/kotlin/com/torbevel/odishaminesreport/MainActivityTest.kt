/*
 * Robolectric tests drive MainActivity and its HomeFragment end to end against a local
 * ReportServer, whose data a test may edit before starting the app. pointAtServer sets api.url
 * before each test builds an activity, so getMines and the report calls reach that server, and
 * stopServer closes it afterwards. Helpers start the app and wait for the load, tap an area or a
 * mine, and read list labels, with medium-rectangle AdViews read as "ad". Screen numbers and list
 * contents are checked after each tap and back press, idling the main looper so the posted ad
 * callbacks run.
 */
package com.torbevel.odishaminesreport

import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.torbevel.odishaminesreport.ui.home.HomeFragment
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ReportServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance per method, so each test gets fresh data and a fresh port.
     */
    private val server = ReportServer()

    @Before
    fun pointAtServer() {
        System.setProperty("api.url", server.url)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Runs pending main-looper work, then checks; 250 tries with 20 ms sleeps give about five
     * seconds before failing.
     */
    private fun idle(done: () -> Boolean) {
        repeat(250) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("no answer")
    }

    // Starts the app and lets getMines answer and HomeFragment's one-second delay pass.
    private fun start(activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): MainActivity {
        idle { activity.activityLoaded.value != null }
        // Advances the looper clock by a second so HomeFragment's delayed work runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    /**
     * Assumes the home fragment is the first one added.
     */
    private fun home(activity: MainActivity) = activity.supportFragmentManager.fragments[0] as HomeFragment

    private fun labels(list: LinearLayout) = (0 until list.childCount).map { list.getChildAt(it) }.map {
        // Every other child is cast to Button, so a child of any other kind fails the test.
        if (it is AdView && it.adSize == AdSize.MEDIUM_RECTANGLE) "ad" else (it as Button).text.toString()
    }

    // Taps Keonjhar (circle 2) and lets the first interstitial close.
    private fun openMines(activity: MainActivity) {
        home(activity).binding.areaLL.getChildAt(1).performClick()
        shadowOf(getMainLooper()).idle()
    }

    // Taps the first mine and waits for the report.
    private fun openReport(activity: MainActivity): String {
        val binding = home(activity).binding
        binding.minesLL.getChildAt(0).performClick()
        val webView = shadowOf(binding.detailsWebView)
        // The report arrives from the server, so this waits until the WebView has been given data.
        idle { webView.lastLoadDataWithBaseURL != null }
        assertEquals("file:///android_asset/", webView.lastLoadDataWithBaseURL.baseUrl)
        return webView.lastLoadDataWithBaseURL.data
    }

    @Test
    fun startShowsNoticeAndAreas() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The snackbar is already up when setup returns, before the load ends.
        assertEquals("Loading Data...", activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        start(activity)
        val binding = home(activity).binding
        assertEquals(View.VISIBLE, binding.notice.visibility)
        assertEquals("Reports are updated every hour.", binding.notice.text.toString())
        // Five areas place the ad after the third, giving six children.
        assertEquals(listOf("Angul", "Keonjhar", "Sundargarh", "ad", "Jajpur", "Koraput"), labels(binding.areaLL))

        // Leaving within the second after loading must not crash.
        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle { left.get().activityLoaded.value != null }
        // Destroyed while the one-second delay is still pending; idling past it runs that work
        // against a destroyed activity.
        left.pause().stop().destroy()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun areaMinesReportAndBack() {
        val activity = start()
        val home = home(activity)
        home.binding.areaLL.getChildAt(1).performClick()
        assertEquals(2, activity.selectedCircle)
        assertEquals(1, activity.screen.value)
        // Screen stays 1 until the interstitial's posted shown and dismissed callbacks run here,
        // then becomes 2.
        shadowOf(getMainLooper()).idle()
        assertEquals(2, activity.screen.value)
        // Labels read "name: count"; the four circle-2 mines place the ad after the third.
        assertEquals(listOf("Joda East: 2", "Khandbandh: 1", "Thakurani: 0", "ad", "Bhadrasahi: 0"), labels(home.binding.minesLL))

        val html = openReport(activity)
        assertEquals(3, activity.screen.value)
        // Two rows match the count of 2 shown for Joda East.
        assertEquals(2, Regex("<tr><td>").findAll(html).count())
        assertTrue(html.contains("<tr><td>1</td><td>OD09A1234</td><td>Iron Ore</td><td>Pit 2</td><td>Paradip</td>"))
        assertTrue(html.contains("<tr><td>2</td><td>OD09B5678</td>"))
        assertNotNull(home.interstitialAd2)

        activity.onBackPressed()
        // Back from the report goes to 4, and the second interstitial's dismissal returns to 2 on
        // idle.
        assertEquals(4, activity.screen.value)
        shadowOf(getMainLooper()).idle()
        assertEquals(2, activity.screen.value)
        // Still five children, so going back does not rebuild the list with duplicates.
        assertEquals(5, home.binding.minesLL.childCount)
        activity.onBackPressed()
        assertEquals(1, activity.screen.value)
        // The area list is intact with its six children.
        assertEquals(6, home.binding.areaLL.childCount)
    }

    @Test
    fun savePdfLeavesAPendingA2PrintJob() {
        val activity = start()
        openMines(activity)
        openReport(activity)
        home(activity).binding.savePdfFab.performClick()
        val jobs = (activity.getSystemService(Context.PRINT_SERVICE) as PrintManager).printJobs
        assertEquals(1, jobs.size)
        val today = DateFormat.format("dd_MM_yyyy", System.currentTimeMillis())
        // The label is the date as dd_MM_yyyy followed by three two-digit fields.
        assertTrue(jobs[0].info.label.matches(Regex("OdishaMinesReport_${today}_\\d\\d_\\d\\d_\\d\\d")))
        assertEquals(PrintAttributes.MediaSize.ISO_A2, jobs[0].info.attributes.mediaSize)
        // No toast means saving reported no error.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newerVersionShowsUpdateButton() {
        // The server reports a higher version, so the update button shows and the screen stays 0.
        server.data.put("appVersion", 1.1)
        val activity = start()
        val binding = home(activity).binding
        assertEquals(View.VISIBLE, binding.updateApp.visibility)
        assertEquals(0, activity.screen.value)
        binding.updateApp.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.appLink, intent.dataString)
    }

    @Test
    fun emptyNoticeStaysHidden() {
        server.data.put("notice", "")
        val activity = start()
        // With an empty notice, the app opens straight on the area list.
        assertEquals(1, activity.screen.value)
        assertEquals(View.GONE, home(activity).binding.notice.visibility)
    }

    @Test
    fun refusedKeyOrNoServerAtStart() {
        // A key change makes the server answer "invalid apiKey", so the load fails.
        server.data.put("apiKey", "another")
        start()
        assertEquals("Error connecting to server", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // With no server, the connection itself fails, giving the same toast.
        server.stop()
        start()
        assertEquals("Error connecting to server", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun badAnswerRefusedKeyOrServerGoneWhenMineChosen() {
        val activity = start()
        openMines(activity)
        fun choose() {
            ShadowToast.reset()
            home(activity).binding.minesLL.getChildAt(0).performClick()
            // Each case must end in this toast; back and idle then return to the mine list for the
            // next case.
            idle { ShadowToast.getTextOfLatestToast() == "Problem connecting to server" }
            activity.onBackPressed()
            shadowOf(getMainLooper()).idle()
        }
        // A record without weight makes building the report fail.
        server.data.getJSONObject("records").getJSONArray("K1").getJSONObject(1).remove("weight")
        choose()
        server.data.put("apiKey", "another")
        choose()
        server.stop()
        choose()
    }

    @Test
    fun adSlotsFollowTheListRules() {
        val activity = start()
        val home = home(activity)
        fun areas(count: Int): List<String> {
            // Cleared first because showAreas appends to the list.
            home.binding.areaLL.removeAllViews()
            home.showAreas(JSONObject((1..count).associate { "a$it" to it }))
            return labels(home.binding.areaLL)
        }
        assertEquals(listOf("a1", "a2", "a3"), areas(3))
        // Three areas get no ad; four put it after the third.
        assertEquals(listOf("a1", "a2", "a3", "ad", "a4"), areas(4))

        // Each mine is in the given circle; circle 1 is selected.
        fun mines(vararg circles: Int): List<String> {
            activity.mines = JSONArray(circles.mapIndexed { i, c -> JSONObject().put("circle", c).put("name", "m$i").put("cid", "c$i").put("count", i) })
            activity.selectedCircle = 1
            home.binding.minesLL.removeAllViews()
            home.showMines()
            return labels(home.binding.minesLL)
        }
        // One mine gets the ad before it, three put it before the last, and four after the third.
        assertEquals(listOf("ad", "m0: 0"), mines(1))
        assertEquals(listOf("m0: 0", "m1: 1", "ad", "m2: 2"), mines(1, 1, 1))
        assertEquals(listOf("m0: 0", "m1: 1", "m2: 2", "ad", "m3: 3"), mines(1, 1, 1, 1))
        // Mines of circle 2 are skipped, and two matching mines get no ad.
        assertEquals(listOf("m0: 0", "m2: 2"), mines(1, 2, 1, 2))
    }
}
