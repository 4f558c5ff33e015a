/*
 * Holds typed references to the home fragment layout's views, so the fragment looks each one up
 * once. The constructor is private, so inflate is the only way to build one, and it always takes
 * the inflated layout root as a FrameLayout.
 */
package com.torbevel.odishaminesreport.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.torbevel.odishaminesreport.R

/**
 * View binding of res/layout/home_fragment.xml, written by hand as Android's Gradle plugin
 * would generate it.
 */
class HomeFragmentBinding private constructor(val root: FrameLayout) {
    /**
     * The same object as root, under a second name.
     */
    val homeFL: FrameLayout = root
    /**
     * Each lookup runs once, at construction; since the properties are non-null, an id missing
     * from the layout makes construction throw.
     */
    val notice: TextView = root.findViewById(R.id.notice)
    val updateApp: Button = root.findViewById(R.id.updateApp)
    val areaLL: LinearLayout = root.findViewById(R.id.areaLL)
    val minesLL: LinearLayout = root.findViewById(R.id.minesLL)
    val dataLL: LinearLayout = root.findViewById(R.id.dataLL)
    val smartBanner: AdView = root.findViewById(R.id.smartBanner)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val detailsWebView: WebView = root.findViewById(R.id.detailsWebView)
    val savePdfFab: FloatingActionButton = root.findViewById(R.id.savePdfFab)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HomeFragmentBinding {
            // Always inflated with attach false: with true, inflate returns the parent, and the
            // FrameLayout cast would apply to the parent instead. The view is attached by hand
            // below.
            val root = inflater.inflate(R.layout.home_fragment, parent, false) as FrameLayout
            if (attachToParent) parent?.addView(root)
            return HomeFragmentBinding(root)
        }
    }
}
