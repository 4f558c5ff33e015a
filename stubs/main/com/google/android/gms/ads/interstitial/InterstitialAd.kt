// Stand-in for Google Mobile Ads' interstitials (see ../Ads.kt): every load succeeds, and each
// step is posted to the main looper as the real SDK reports it later.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        // No view opens and activity goes unused; the real SDK shows a full-screen ad until the
        // user closes it.
        val handler = Handler(Looper.getMainLooper())
        handler.post { fullScreenContentCallback?.onAdShowedFullScreenContent() }
        handler.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
