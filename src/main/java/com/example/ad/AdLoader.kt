package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.example.m149.appScope
import com.example.m149.net.ApiService
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.getCommonResponse
import kotlinx.coroutines.launch

/** Loads and shows the ads of one type ("int", "nav", "start", "ban"). */
abstract class AdLoader<T>(val type: String) {

    /** Loads an ad of the unit id, null on failure; onUsed runs once the ad has been shown. */
    abstract suspend fun loadAd(id: String, context: Context, place: String, onUsed: () -> Unit): T?

    /** after runs when a full-screen ad is dismissed, or right after a native/banner view is added. */
    abstract fun showAd(
        ad: Any, activity: Activity, group: ViewGroup?,
        keepOpen: Boolean, fullScreen: Boolean, after: () -> Unit
    )

    /** Sends a shown ad's value to the API. */
    protected fun upAdValue(micros: Long, code: String) {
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
