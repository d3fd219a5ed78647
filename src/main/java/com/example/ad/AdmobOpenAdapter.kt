/*
 * Loads app-open ads through the shared load helper and shows them over the activity, with after
 * run on dismissal.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AppOpenAd

/** App-open ads ("start"). */
class AdmobOpenAdapter : AdLoader<AppOpenAd>("start") {

    override suspend fun loadAd(id: String, context: Context, place: String, onUsed: () -> Unit): AppOpenAd? =
        load(onUsed) { AppOpenAd.load(id, it) }

    override fun showAd(
        ad: Any, activity: Activity, group: ViewGroup?,
        keepOpen: Boolean, fullScreen: Boolean, after: () -> Unit
    ) {
        (ad as AppOpenAd).onDismissed = after
        // The dismissal callback is set before show, so after is in place when the user closes the
        // ad.
        ad.show(activity)
    }
}
