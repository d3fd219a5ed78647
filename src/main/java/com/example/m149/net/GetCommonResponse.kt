/*
 * Builds the JSON body shared by the API calls. Top-level values for device, locale, carrier and
 * app build are read once, when this file's properties are first accessed. getCommonResponse adds
 * them to per-call values such as connection state and a timestamp.
 */
package com.example.m149.net

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.pm.PackageInfoCompat
import com.blankj.utilcode.util.Utils
import com.example.m149.App
import com.google.gson.JsonObject

val app: Application = Utils.getApp()

val androidid: String = Settings.Secure.getString(
    app.contentResolver,
    Settings.Secure.ANDROID_ID
)

/**
 * Country comes from the system resources, so it follows the device locale rather than the app's;
 * API 24+ takes the first entry of the locale list.
 */
val country: String = run {
    val c = Resources.getSystem().configuration
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        c.locales[0].country
    } else {
        c.locale.country
    }
}

/**
 * Language, unlike country, is read from the app's own resources.
 */
val lang: String = run {
    val c = app.resources.configuration
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        c.locales[0].language
    } else {
        c.locale.language
    }
}

/**
 * Uses the network operator, falls back to the SIM operator when that is empty, and gives an empty
 * string on any Throwable.
 */
val networkOperator: String = try {
    val telephonyManager = (app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    var operator: String = telephonyManager.networkOperator
    if (operator.isEmpty()) {
        operator = telephonyManager.simOperator
    }
    operator
} catch (e: Throwable) {
    e.printStackTrace()
    ""
}

val iso: String = try {
    val telephonyManager = app.getSystemService(Context.TELEPHONY_SERVICE)
    (telephonyManager as TelephonyManager).simCountryIso
} catch (e: Exception) {
    e.printStackTrace()
    ""
}

/**
 * On API 28+ the long version code is truncated to Int; an unknown package name gives 1.
 */
val version: Int = try {
    val packageInfo: PackageInfo =
        app.packageManager.getPackageInfo(app.packageName, 0)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        //9.0及以上
        PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
    } else {
        packageInfo.versionCode
    }
} catch (e: PackageManager.NameNotFoundException) {
    e.printStackTrace()
    1
}


fun getCommonResponse(): JsonObject {
    return JsonObject().apply {
        addProperty("adId", App.adId)
        addProperty("devicebs", androidid)
        // Evaluated per call; false when no vpnHelper exists.
        addProperty("isconnect", App.vpnHelper?.isConnected() ?: false)
        addProperty("country", country)
        addProperty("lang", lang)
        addProperty("packageName", "com.rentenix.proxy")
        addProperty("ggldydw", networkOperator)
        addProperty("sdkcode", Build.VERSION.SDK_INT)
        addProperty("simcountry", iso)
        addProperty("buildcode", version)
        // Epoch milliseconds, fresh for every body built.
        addProperty("rqt", System.currentTimeMillis())
    }
}
