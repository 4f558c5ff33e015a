/*
 * Builds the home screen as a three-level browser: a list of areas, a list of mines in the chosen
 * circle, then an HTML report shown in a WebView. An integer screen value observed from
 * MainActivity picks which container is visible and rebuilds its buttons. Button clicks call
 * mainActivity.setScreen, sometimes after showing an interstitial ad, and the mine list filters on
 * mainActivity.selectedCircle. Tapping a mine asks HomeViewModel for details, and its finalHtml
 * drives the WebView. Areas, mines, notice, version and ad unit ids are read from the activity, so
 * its data must be set before the matching screen is requested.
 */
package com.torbevel.odishaminesreport.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbevel.odishaminesreport.MainActivity
import com.torbevel.odishaminesreport.R
import com.torbevel.odishaminesreport.databinding.HomeFragmentBinding
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads its data from MainActivity and HomeViewModel and keeps only ad objects, views and the
 * installed version itself; the activity cast in onCreateView fails if the host is any other
 * activity.
 */
class HomeFragment : Fragment() {

    private lateinit var homeViewModel: HomeViewModel
    private var _binding: HomeFragmentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    internal val binding get() = _binding!!

    private lateinit var mainActivity: MainActivity
    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    /**
     * Installed versionName parsed as a number, compared with mainActivity.appVersion to decide
     * whether to offer an update.
     */
    private var currentVersion:Double = 0.0

    /**
     * Hold the most recently loaded interstitials; null means no ad is ready, so the click path
     * navigates at once.
     */
    var interstitialAd1: InterstitialAd? = null
    var interstitialAd2: InterstitialAd? = null

    /**
     * One instance is shared by the rectangle ads in both lists; its 10-pixel top and bottom
     * margins are set in onCreateView.
     */
    private val rectangleBannerParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    )

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = HomeFragmentBinding.inflate(inflater, container, false)
        homeViewModel =
                ViewModelProvider(this).get(HomeViewModel::class.java)

        // versionName must parse as a Double, so "1.2" gives 1.2; a name like "1.2.3" throws here
        // and the view is never created.
        currentVersion = requireContext().packageManager!!.getPackageInfo(requireContext().packageName,0).versionName.toDouble()
        mainActivity = activity as MainActivity
        webView = binding.detailsWebView
        progressBar = binding.progressBar

        rectangleBannerParams.setMargins(0,10,0,10)

        val loading = Snackbar.make(binding.homeFL, "Loading Data...",Snackbar.LENGTH_LONG)
        loading.show()
        
        binding.savePdfFab.setOnClickListener {
            savePdf(webView)
        }

        binding.updateApp.setOnClickListener {
            // Opens the store or web page whose address the activity holds in appLink.
            val launchBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.appLink));
            this.startActivity(launchBrowser)
        }

        //Start as invisible
        webView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        //Setup WebView
        webView.clearHistory()
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false;
        webView.settings.useWideViewPort = true;
        // Together with the wide viewport, this starts the report zoomed fully out so the whole
        // page width is visible, and the zoom controls let the user enlarge it.
        webView.setInitialScale(1);
        // The WebView is only revealed, and the save button shown, once a page finishes loading,
        // so the progress bar covers the fetch and the render.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                webView.visibility = View.VISIBLE
                binding.savePdfFab.visibility = View.VISIBLE
            }
        }

        // The asset base URL lets relative links in the report HTML resolve to files bundled in
        // the app's assets.
        homeViewModel.finalHtml.observe(viewLifecycleOwner, {
            webView.loadDataWithBaseURL("file:///android_asset/", it , "text/html", "UTF-8", null)
        })

        homeViewModel.failed.observe(viewLifecycleOwner, {
            if (it)
                mainActivity.makeToast("Problem connecting to server")
        })

        // When the activity signals it has loaded, the notice and update check run after a delay.
        mainActivity.activityLoaded.observe(viewLifecycleOwner, {
            if (it) {
                // Runs 1000 ms later on the main thread and does nothing if the view is gone by
                // then.
                Handler(Looper.getMainLooper()).postDelayed({
                    val binding = _binding ?: return@postDelayed
                    if (mainActivity.notice !="") {
                        binding.notice.text = mainActivity.notice
                        binding.notice.visibility = View.VISIBLE
                    }
                    // Example: appVersion 1.3 with currentVersion 1.2 shows the update button and
                    // stays on the current screen; equal or older versions, or an appVersion of 0,
                    // go straight to the area list.
                    if (mainActivity.appVersion > 0 && mainActivity.appVersion > currentVersion) {
                        binding.updateApp.visibility = View.VISIBLE
                    }
                    else
                        mainActivity.setScreen(1)
                }, 1000)
            }
            else
                mainActivity.makeToast("Error connecting to server")
        })

        // Each value shows one list and clears the others; unknown values reset to 0.
        mainActivity.screen.observe(viewLifecycleOwner, { screen ->
            when(screen){
                0 -> Log.i("DTAG","Screen Initialized")
                1-> {
                    loadInterstitial1()
                    // Cleared before showAreas so repeated visits do not stack duplicate buttons;
                    // the interstitial starts loading here so it may be ready by the time an area
                    // is tapped.
                    binding.areaLL.removeAllViews()
                    binding.areaLL.visibility = View.VISIBLE
                    binding.minesLL.visibility = View.GONE
                    binding.dataLL.visibility = View.GONE
                    showAreas(mainActivity.areas)
                    binding.minesLL.removeAllViews()
                    if (mainActivity.notice !="") {
                        binding.notice.visibility = View.VISIBLE
                    }
                }
                // Hides the previous report and shows the progress bar, so the next report appears
                // only after its page finishes loading.
                2 -> {
                    binding.minesLL.visibility = View.VISIBLE
                    binding.areaLL.visibility = View.GONE
                    binding.dataLL.visibility = View.GONE
                    webView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                    binding.savePdfFab.visibility = View.GONE
                    binding.notice.visibility = View.GONE
                    showMines()
                    binding.areaLL.removeAllViews()
                }
                // Shows the report container; the second interstitial is preloaded for screen 4
                // and the banner is requested each time.
                3 -> {
                    binding.dataLL.visibility = View.VISIBLE
                    binding.minesLL.visibility = View.GONE
                    binding.areaLL.visibility = View.GONE
                    loadInterstitial2()
                    val adRequest : AdRequest = AdRequest.Builder().build()
                    binding.smartBanner.loadAd(adRequest)
                    binding.minesLL.removeAllViews()
                }
                // Screen 4 is a pass-through back to the mine list, shown after the second
                // interstitial if one is loaded, otherwise immediately.
                4 -> {
                    if (interstitialAd2 != null) {
                        interstitialAd2?.show(mainActivity);
                        interstitialAd2?.fullScreenContentCallback = object: FullScreenContentCallback() {
                            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                                mainActivity.setScreen(2);
                            }

                            override fun onAdShowedFullScreenContent() {
                                Log.d("DTAG", "InterstitialAd2 showed fullscreen content")
                            }

                            override fun onAdDismissedFullScreenContent() {
                                mainActivity.setScreen(2);
                            }
                        }
                    }
                    else
                        mainActivity.setScreen(2);
                }
                else -> mainActivity.setScreen(0)
            }
        })


        val root: View = binding.root
        return root
    }

    /**
     * Adds one button per key of the areas object, tagged with that key's value, which
     * selectCircle later parses as the circle number.
     */
    internal fun showAreas(areas: JSONObject) {
        var i=0
        // A fresh ad view is built each call; it is added after the third button, so with three or
        // fewer areas it is never attached.
        val smallAdView = AdView(mainActivity)
        val adRequest = AdRequest.Builder().build()
        smallAdView.adSize = AdSize.MEDIUM_RECTANGLE
        smallAdView.adUnitId = mainActivity.bannerUnitId
        smallAdView.loadAd(adRequest)

        for (key in areas.keys()) {
            try {
                // i only advances after a button is added, so a failed key does not shift the ad
                // position.
                if(i==3)
                    binding.areaLL.addView(smallAdView,rectangleBannerParams)

                val value = areas.get(key)

                //Adding Button
                val button = MaterialButton(requireContext())
                button.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                button.text = key
                button.tag = value
                button.textSize=15f
                button.backgroundTintList = ContextCompat.getColorStateList(mainActivity,R.color.colorPrimaryDark)

                button.setOnClickListener(selectCircle)
                binding.areaLL.addView(button)

                i++
            } catch (e: JSONException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Walks every mine in mainActivity.mines and shows only those whose circle equals
     * selectedCircle, each as a button tagged with its cid.
     */
    internal fun showMines() {
        var minesShown=0
        val smallAdView = AdView(mainActivity)
        val adRequest = AdRequest.Builder().build()
        smallAdView.adSize = AdSize.MEDIUM_RECTANGLE
        smallAdView.adUnitId = mainActivity.bannerUnitId
        smallAdView.loadAd(adRequest)

        // Ad slot in the mine list: with 4 or more mines the ad goes after the third button, with
        // 2 or 3 after the second, with fewer than 2 before the first. The count is of all mines,
        // so if the selected circle matches no more than adSlot mines, no ad is added.
        val adSlot:Int = if (mainActivity.mines.length() >= 2) {
            if (mainActivity.mines.length() >= 4)
                3
            else
                2
        } else
            0

        // "circle" must be stored as an Int and "cid" as a String; any other JSON type makes the
        // cast throw.
        for (i in 0 until mainActivity.mines.length()) {
            val mine = mainActivity.mines.get(i) as JSONObject
            val circle = mine.get("circle") as Int
            if(circle == mainActivity.selectedCircle){
                if(minesShown==adSlot)
                    binding.minesLL.addView(smallAdView,rectangleBannerParams)

                //Adding Button
                val button = MaterialButton(requireContext())
                button.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Button label joins the mine name and its count, for example "North Pit: 12".
                button.text = mine.get("name").toString() + ": " + mine.get("count")
                button.tag = (mine.get("cid") as String)
                button.textSize = 12F
                button.backgroundTintList = ContextCompat.getColorStateList(mainActivity,R.color.colorDtd)
                button.setOnClickListener(showData)
                binding.minesLL.addView(button)
                minesShown++
            }
        }
    }

    /**
     * Sends the current WebView page to the system print dialog, from which the user can save a
     * PDF on ISO A2 paper under a time-stamped job name.
     */
    private fun savePdf(w:WebView){
        val printManager = requireContext().getSystemService(Context.PRINT_SERVICE) as PrintManager?
        val jobName = "OdishaMinesReport_"+ DateFormat.format("dd_MM_yyyy_hh_mm_ss",System.currentTimeMillis())
        // The job name uses a 12-hour clock (hh), so morning and evening times produce the same
        // digits; the PrintManager lookup is forced non-null.
        val printJob = printManager!!.print(jobName, w.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A2).build())

        // Checked right after print() returns, while the dialog may still be open.
        if (printJob.isCompleted){
            mainActivity.makeToast("File saved")
        }
        else if (printJob.isFailed){
            mainActivity.makeToast("Error in saving file")
        }
    }

    /**
     * Stores the tapped area's circle number, then goes to the mine list, either after the first
     * interstitial closes or fails to show, or at once if none is loaded.
     */
    private val selectCircle = View.OnClickListener { view ->
        mainActivity.selectedCircle = view.tag.toString().toInt()
        if ( interstitialAd1 != null) {
            interstitialAd1?.show(mainActivity);
            interstitialAd1?.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    mainActivity.setScreen(2);
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d("DTAG", "InterstitialAd1 showed fullscreen content")
                }

                override fun onAdDismissedFullScreenContent() {

                    mainActivity.setScreen(2);
                }
            }
        }
        else
            mainActivity.setScreen(2);
    }

    /**
     * Switches to the report screen first, then requests details for the tapped mine's cid; the
     * result arrives through finalHtml.
     */
    private val showData = View.OnClickListener { view ->
        mainActivity.setScreen(3)
        homeViewModel.loadDetails(mainActivity.apiKey,view.tag.toString())
    }

    /**
     * Clearing the field before loading means a tap during the load finds null and skips the ad
     * instead of reusing an ad already shown.
     */
    internal fun loadInterstitial1() {
        //Load First Interstitial Ad
        interstitialAd1 = null
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(mainActivity, mainActivity.interstitialUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAd1 = null
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd1 = ad
            }
        })
    }

    /**
     * Same load pattern as loadInterstitial1, with the same unit id, but feeds screen 4.
     */
    internal fun loadInterstitial2() {
        //Load Second Interstitial Ad
        interstitialAd2 = null
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(mainActivity, mainActivity.interstitialUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAd2 = null
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd2 = ad
            }
        })
    }

    /**
     * Releasing the binding stops the fragment holding destroyed views; the delayed task checks
     * _binding for this reason.
     */
    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
