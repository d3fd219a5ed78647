/*
 * Serves native ads under the "nav" key. loadAd passes NativeAd.load to the base loader's load
 * together with onUsed. showAd empties the container and adds the ad at full width, filling the
 * height when fullScreen is set, then calls after. With no container it only calls after.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.example.ad.AdLoader
import com.google.android.gms.ads.NativeAd

/** Native ads ("nav"), shown in the given container; fullScreen makes the ad fill it. */
class AdmobNativeAdapter : AdLoader<NativeAd>("nav") {

    override suspend fun loadAd(id: String, context: Context, place: String, onUsed: () -> Unit): NativeAd? =
        load(onUsed) { NativeAd.load(id, it) }

    override fun showAd(
        ad: Any, activity: Activity, group: ViewGroup?,
        keepOpen: Boolean, fullScreen: Boolean, after: () -> Unit
    ) {
        val container = group ?: return after()
        val height = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        container.removeAllViews()
        (ad as NativeAd).showIn(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        after()
    }
}
