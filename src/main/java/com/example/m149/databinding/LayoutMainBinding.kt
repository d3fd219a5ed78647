/*
 * Binds the included layout_main from its own root view, which ActivityMainBinding passes in, so
 * every lookup stays inside that included layout.
 */
package com.example.m149.databinding

// Hand-written view binding for the included layout_main (ActivityMainBinding.main).

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.rentenix.proxy.R

class LayoutMainBinding(val root: View) {
    val lottie: LottieAnimationView = root.findViewById(R.id.lottie)
    val netcheck: TextView = root.findViewById(R.id.netcheck)
    val connectedBg: ImageView = root.findViewById(R.id.connectedBg)
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
}
