/*
 * Binds activity_wifi_fail_report, looking up its header image and ad container once when the
 * binding is created.
 */
package com.example.m149.databinding

// Hand-written view binding for activity_wifi_fail_report.

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.rentenix.proxy.R

class ActivityWifiFailReportBinding private constructor(val root: View) {
    val imageView3: ImageView = root.findViewById(R.id.imageView3)
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)

    companion object {
        // @JvmStatic gives a static inflate, so BaseActivity can call it by reflection with no
        // instance.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityWifiFailReportBinding =
            ActivityWifiFailReportBinding(inflater.inflate(R.layout.activity_wifi_fail_report, null, false))
    }
}
