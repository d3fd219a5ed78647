package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AppOpenAd
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** App-open ads ("start"). */
class AdmobOpenAdapter : AdLoader<AppOpenAd>("start") {

    override suspend fun loadAd(id: String, context: Context, place: String, onUsed: () -> Unit): AppOpenAd? =
        suspendCancellableCoroutine<AppOpenAd?> { c -> AppOpenAd.load(id) { ad, _ -> c.resume(ad) } }?.apply {
            onPaidEventListener = { upAdValue(it.valueMicros, it.currencyCode); onUsed() }
        }

    override fun showAd(
        ad: Any, activity: Activity, group: ViewGroup?,
        keepOpen: Boolean, fullScreen: Boolean, after: () -> Unit
    ) {
        (ad as AppOpenAd).onDismissed = after
        ad.show(activity)
    }
}
