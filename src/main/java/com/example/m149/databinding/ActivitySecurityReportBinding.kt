/*
 * Binds activity_security_report, looking up the header image, the Wi-Fi IP, name, MAC and sign
 * texts, and the ad container once when the binding is created.
 */
package com.example.m149.databinding

// Hand-written view binding for activity_security_report.

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.rentenix.proxy.R

class ActivitySecurityReportBinding private constructor(val root: View) {
    val imageView3: ImageView = root.findViewById(R.id.imageView3)
    val wifiIp: TextView = root.findViewById(R.id.wifiIp)
    val wifiName: TextView = root.findViewById(R.id.wifiName)
    val mac: TextView = root.findViewById(R.id.mac)
    val sign: TextView = root.findViewById(R.id.sign)
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)

    companion object {
        // @JvmStatic gives a static inflate method, so BaseActivity can call it by reflection
        // without an instance.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySecurityReportBinding =
            ActivitySecurityReportBinding(inflater.inflate(R.layout.activity_security_report, null, false))
    }
}
