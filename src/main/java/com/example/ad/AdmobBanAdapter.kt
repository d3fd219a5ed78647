/*
 * Loads banner ads through the shared load helper and shows one by swapping it into the given
 * container; after runs straight away, because a banner has no dismissal to wait for.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.BannerAd

/** Banner ads ("ban"), shown in the given container. */
class AdmobBanAdapter : AdLoader<BannerAd>("ban") {

    override suspend fun loadAd(id: String, context: Context, place: String, onUsed: () -> Unit): BannerAd? =
        load(onUsed) { BannerAd.load(id, it) }

    override fun showAd(
        ad: Any, activity: Activity, group: ViewGroup?,
        keepOpen: Boolean, fullScreen: Boolean, after: () -> Unit
    ) {
        // With no container nothing is shown, but after still runs so the caller's flow goes on.
        val container = group ?: return after()
        // A banner shown earlier in the same container is removed first, so only one is ever
        // inside it.
        container.removeAllViews()
        (ad as BannerAd).showIn(
            container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        after()
    }
}
