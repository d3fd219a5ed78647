/*
 * Loads one ad for a placement as soon as an AdTask is built, and shows it later. The constructor
 * starts a coroutine that finds the placement's entry in AdConfigs.openAdConfigs, tries each
 * content item through the adapter AdFactory returns for its type, and keeps the first non-null ad
 * as the Deferred result. Depending on where loading stops, the task is added to
 * AdFactory.removedTasks or removed from AdFactory.tasks. Callers check isAdReady before showAd,
 * because await reads the result without suspending.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.example.m149.App
import com.rentenix.vpncore.base.VPN
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class AdTask(internal val place: String, context: Context) {

    /**
     * Holds the loaded ad object, or null when the placement is missing or no content item
     * produced an ad.
     */
    private val job: Deferred<Any?>
    internal var type: String? = null
    internal var height: Int? = 0
    private var fullScreen = false

    init {
        // With Main.immediate, the coroutine starts at once if the constructor already runs on the
        // main thread; GlobalScope ties it to no lifecycle.
        job = GlobalScope.async(Dispatchers.Main.immediate) {
            // These places only load while the VPN is connected; otherwise the task is parked
            if (place == "finish" || place == "report") {
                if (App.vpnHelper?.vpnState != VPN.VPNState.CONNECTED) {
                    AdFactory.removedTasks.add(this@AdTask)
                    return@async null
                }
            }
            val openAdConfig = AdConfigs.openAdConfigs ?: return@async null
            val adconfig = openAdConfig.firstOrNull {
                it.loc == place
            } ?: return@async null

            val adContent = adconfig.adContent ?: run {
                AdFactory.removedTasks.add(this@AdTask)
                return@async null
            }
            for (content in adContent) {
                var ad: Any? = null
                val adapter = content.type?.let {
                    AdFactory.getAdapter(it)
                }
                if (adapter != null) {
                    val id = content.id
                    Log.d("AdFactory", "AdTaskRun $place id ${content.id} type ${content.type} ")
                    // The callback passed to the adapter removes this task and lets AdFactory
                    // rebuild its tasks; when it fires is up to the adapter.
                    ad = adapter.loadAd(id, context, place) {
                        AdFactory.tasks.remove(this@AdTask)
                        AdFactory.refreshTasks(context)
                    }
                }
                // These are overwritten for every item tried, so they end up describing the item
                // that loaded, or the last item if none did.
                type = content.type
                height = content.height
                if (ad != null) {
                    return@async ad
                }
            }
            AdFactory.tasks.remove(this@AdTask)
            return@async null
        }
    }

    fun await(): Any? {
        // getCompleted throws IllegalStateException while the job is still running.
        return job.getCompleted()
    }

    fun getPlace(): String {
        return place
    }

    fun getType(): String? {
        return type
    }

    fun getHeight(): Int? {
        return height
    }

    fun isAdReady(): Boolean {
        return job.isCompleted && job.getCompleted() != null
    }

    suspend fun showAd(
        activity: Activity, group: ViewGroup? = null,
        after: () -> Unit, index: Int = -1,
        keepOpen: Boolean, fullScreen: Boolean = false
    ): Boolean {
        this.fullScreen = fullScreen
        when {
            type == "nav" && group == null -> {
                Log.e("AdFactory", "展示失败别问为什么，问就是没有传ViewGroup")
                return false
            }
            // Not ready: returns false without calling after(), so the caller tries the next task.
            !isAdReady() -> {
                Log.e("AdFactory", "展示失败别问为什么，问就是没有拉到")
                return false
            }
            else -> {

                val ad = await()
                return if (ad != null) {
                    try {
                        // type cannot be null here: a non-null ad only comes from an item whose
                        // type found an adapter.
                        val adapter = AdFactory.getAdapter(type!!)
                        if (adapter != null) {
                            AdFactory.tasks.remove(this)
                            adapter.showAd(
                                ad, activity, group, keepOpen = keepOpen,
                                fullScreen = fullScreen
                            ) {
                                after()
                                Log.d("aaa", "1")
                            }
                        } else {
                            after()
                        }
                    } catch (e: Exception) {
                        after()
                    }
                    // Returns true once an ad exists, even if no adapter is found or showing
                    // throws; after() still runs in those cases.
                    true
                } else {
                    after()
                    true
                }
            }
        }
    }
}
