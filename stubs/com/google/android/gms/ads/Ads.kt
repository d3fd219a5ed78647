// Stand-in for the AdMob ad service (Google Mobile Ads): serves plain placeholder ads that earn nothing.
// Own small API, written from what the app's ad adapters need.
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

/** The value a shown ad reports, in micros of currencyCode. */
data class AdValue(val valueMicros: Long, val currencyCode: String)

class AdError(val message: String)

/** A loaded placeholder ad of one unit id. */
abstract class Ad(val unitId: String) {
    /** Set by the app; called with the ad's value when the ad is shown. */
    var onPaidEventListener: ((AdValue) -> Unit)? = null

    /** A placeholder ad earns nothing, so it reports a value of zero. */
    protected fun reportPaid() {
        onPaidEventListener?.invoke(AdValue(0L, "USD"))
    }
}

/** Loads asynchronously: the result is posted to the main looper after ~300 ms; an empty id fails. */
internal fun <A : Ad> loadPlaceholder(unitId: String, make: (String) -> A, callback: (A?, AdError?) -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({
        if (unitId.isEmpty()) callback(null, AdError("no ad unit id")) else callback(make(unitId), null)
    }, 300)
}

/** Full-screen formats: a plain "Ad" screen over the activity that closes itself after ~1 s. */
abstract class FullScreenAd(unitId: String) : Ad(unitId) {
    var onDismissed: (() -> Unit)? = null

    fun show(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(activity).apply {
            text = "Ad"
            gravity = Gravity.CENTER
        })
        dialog.setCancelable(false)
        dialog.setOnDismissListener { onDismissed?.invoke() }
        dialog.show()
        reportPaid()
        Handler(Looper.getMainLooper()).postDelayed({ dialog.dismiss() }, 1000)
    }
}

class InterstitialAd private constructor(unitId: String) : FullScreenAd(unitId) {
    companion object {
        fun load(unitId: String, callback: (InterstitialAd?, AdError?) -> Unit) =
            loadPlaceholder(unitId, ::InterstitialAd, callback)
    }
}

class AppOpenAd private constructor(unitId: String) : FullScreenAd(unitId) {
    companion object {
        fun load(unitId: String, callback: (AppOpenAd?, AdError?) -> Unit) =
            loadPlaceholder(unitId, ::AppOpenAd, callback)
    }
}

/** In-layout formats: a plain labelled view added to the app's container. */
abstract class ViewAd(unitId: String, private val format: String) : Ad(unitId) {
    fun showIn(group: ViewGroup, params: ViewGroup.LayoutParams) {
        group.addView(TextView(group.context).apply { text = "Ad: $format $unitId" }, params)
        reportPaid()
    }
}

class NativeAd private constructor(unitId: String) : ViewAd(unitId, "native") {
    companion object {
        fun load(unitId: String, callback: (NativeAd?, AdError?) -> Unit) =
            loadPlaceholder(unitId, ::NativeAd, callback)
    }
}

class BannerAd private constructor(unitId: String) : ViewAd(unitId, "banner") {
    companion object {
        fun load(unitId: String, callback: (BannerAd?, AdError?) -> Unit) =
            loadPlaceholder(unitId, ::BannerAd, callback)
    }
}
