package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.example.m149.appScope
import com.example.m149.net.ApiService
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.getCommonResponse
import com.google.android.gms.ads.Ad
import com.google.android.gms.ads.AdError
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Loads and shows the ads of one type ("int", "nav", "start", "ban"). */
abstract class AdLoader<T>(val type: String) {

    /** Loads an ad of the unit id, null on failure; onUsed runs once the ad has been shown. */
    abstract suspend fun loadAd(id: String, context: Context, place: String, onUsed: () -> Unit): T?

    /** after runs when a full-screen ad is dismissed, or right after a native/banner view is added. */
    abstract fun showAd(
        ad: Any, activity: Activity, group: ViewGroup?,
        keepOpen: Boolean, fullScreen: Boolean, after: () -> Unit
    )

    /** Waits for the SDK's load, null on failure; a shown ad reports its value, then onUsed runs. */
    protected suspend fun <A : Ad> load(onUsed: () -> Unit, start: ((A?, AdError?) -> Unit) -> Unit): A? =
        suspendCancellableCoroutine<A?> { c -> start { ad, _ -> c.resume(ad) } }?.apply {
            onPaidEventListener = { upAdValue(it.valueMicros, it.currencyCode); onUsed() }
        }

    /** Sends a shown ad's value to the API. */
    private fun upAdValue(micros: Long, code: String) {
        appScope().launch {
            try {
                RetrofitUtils.retrofit.create(ApiService::class.java).upAdValue(getCommonResponse().apply {
                    addProperty("value", micros)
                    addProperty("currency", code)
                    addProperty("type", type)
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
