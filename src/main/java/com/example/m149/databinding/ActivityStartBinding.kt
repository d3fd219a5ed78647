package com.example.m149.databinding

// Hand-written view binding for activity_start (the code finds the lottie view by id).

import android.view.LayoutInflater
import android.view.View
import com.rentenix.proxy.R

class ActivityStartBinding private constructor(val root: View) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityStartBinding =
            ActivityStartBinding(inflater.inflate(R.layout.activity_start, null, false))
    }
}
