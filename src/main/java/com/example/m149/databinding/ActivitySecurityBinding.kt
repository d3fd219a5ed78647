/*
 * Binds activity_security, looking up its image and four Lottie animation views by id once, when
 * the binding is created.
 */
package com.example.m149.databinding

// Hand-written view binding for activity_security.

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.rentenix.proxy.R

class ActivitySecurityBinding private constructor(val root: View) {
    val imageView3: ImageView = root.findViewById(R.id.imageView3)
    val lottie: LottieAnimationView = root.findViewById(R.id.lottie)
    val lottie1: LottieAnimationView = root.findViewById(R.id.lottie1)
    val lottie2: LottieAnimationView = root.findViewById(R.id.lottie2)
    val lottie3: LottieAnimationView = root.findViewById(R.id.lottie3)

    companion object {
        // @JvmStatic makes inflate static on the Java side, which BaseActivity's reflective call
        // with a null receiver needs.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySecurityBinding =
            ActivitySecurityBinding(inflater.inflate(R.layout.activity_security, null, false))
    }
}
