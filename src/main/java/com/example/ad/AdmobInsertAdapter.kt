/*
 * Loads interstitial ads through the shared load helper and shows them full screen, handing after
 * to the ad's dismissal callback.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.InterstitialAd

/** Interstitial ads ("int"). */
class AdmobInsertAdapter : AdLoader<InterstitialAd>("int") {

    override suspend fun loadAd(id: String, context: Context, place: String, onUsed: () -> Unit): InterstitialAd? =
        load(onUsed) { InterstitialAd.load(id, it) }

    override fun showAd(
        ad: Any, activity: Activity, group: ViewGroup?,
        keepOpen: Boolean, fullScreen: Boolean, after: () -> Unit
    ) {
        (ad as InterstitialAd).onDismissed = after
        // onDismissed was set just above, before show, so the dismissal always finds after in
        // place.
        ad.show(activity)
    }
}
