/*
 * Binds activity_mob by looking up each view by id once, when the binding is created. The fields
 * cover the header images and title, the country flag and name, the upload and download texts, the
 * network check text, the rating block and two ad containers.
 */
package com.example.m149.databinding

// Hand-written view binding for activity_mob (NewReportActivity); lottie is the one in the included rating.

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.rentenix.proxy.R

class ActivityMobBinding private constructor(val root: View) {
    val imageView3: ImageView = root.findViewById(R.id.imageView3)
    val title: TextView = root.findViewById(R.id.title)
    val imageView4: ImageView = root.findViewById(R.id.imageView4)
    val flag: ImageView = root.findViewById(R.id.flag)
    val country: TextView = root.findViewById(R.id.country)
    val up: TextView = root.findViewById(R.id.up)
    val down: TextView = root.findViewById(R.id.down)
    val netcheck: TextView = root.findViewById(R.id.netcheck)
    val rootrating: ConstraintLayout = root.findViewById(R.id.rootrating)
    val lottie: LottieAnimationView = root.findViewById(R.id.lottie)
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
    val adContainer1: FrameLayout = root.findViewById(R.id.adContainer1)

    companion object {
        // @JvmStatic makes inflate a real static method, which BaseActivity calls by reflection
        // with a null receiver.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMobBinding =
            ActivityMobBinding(inflater.inflate(R.layout.activity_mob, null, false))
    }
}
