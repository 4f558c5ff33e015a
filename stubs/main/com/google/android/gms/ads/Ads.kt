// Stand-in for Google Mobile Ads, which no registry here serves: ads load at once and show
// nothing; an interstitial's show() reports it shown and then dismissed.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        val MEDIUM_RECTANGLE = AdSize()
    }
}

class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    /**
     * Does nothing here, while the real AdView fetches and displays an ad.
     */
    fun loadAd(request: AdRequest) {}
}

open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError?) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}
