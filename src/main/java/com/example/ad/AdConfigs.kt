package com.example.ad

import com.example.m149.bean.Adconfigss

/** The ad configs per place, filled by the app from /conf. */
object AdConfigs {
    var openAdConfigs: ArrayList<Adconfigss>? = null
}
