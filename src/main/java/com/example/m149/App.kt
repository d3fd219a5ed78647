/*
 * Application start-up: sets the static instance, starts the VPN helper, restores the saved server
 * groups and fetches the remote config that feeds the ad settings. The companion holds state that
 * the whole app shares: the server groups, the traffic and loading LiveData, and a main-thread
 * coroutine scope. The helper functions below give other code the context, the scope and asset
 * bitmaps.
 */
package com.example.m149

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.example.ad.AdConfigs
import com.example.ad.AdFactory
import com.example.m149.bean.GroupBean
import com.example.m149.net.ApiService
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.request
import com.example.m149.util.SpUtils
import com.rentenix.vpncore.VpnHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    companion object {
        lateinit var instance: App
        var vpnHelper: VpnHelper? = null
        val groups = ArrayList<GroupBean>()
        /**
         * SupervisorJob keeps one failed child, such as a failed request, from cancelling the
         * scope's other coroutines.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /** Refresh gate of the server list: true while no refresh runs; may be set from any thread. */
        val loadingState = object : MutableLiveData<Boolean>(true) {
            override fun setValue(value: Boolean?) {
                // setValue is only allowed on the main thread, so calls from other threads fall
                // back to postValue, which applies the value later on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) super.setValue(value) else postValue(value)
            }
        }
        val uploadTraffic = MutableLiveData<Long>()
        val downloadTraffic = MutableLiveData<Long>()
        var adId = ""
    }

    override fun onCreate() {
        super.onCreate()
        // instance must be set first, since appContext() reads it and throws while it is still
        // unset.
        instance = this
        Utils.init(this)
        vpnHelper = VpnHelper(this).also { it.start() }
        // The groups saved earlier by VpnUtil.saveGroups are restored, so the list is filled
        // before any network refresh.
        SpUtils.getString(this, "groups")?.let {
            groups.addAll(GsonUtils.fromJson<List<GroupBean>>(it, GsonUtils.getListType(GroupBean::class.java)))
        }
        scope.launch {
            try {
                request(RetrofitUtils.retrofit.create(ApiService::class.java).getConfig(), { result, _, ok ->
                    if (ok) {
                        // The ad config list is stored before AdFactory is called, so whatever it
                        // reads from AdConfigs already sees the new list; on failure the old
                        // values stay.
                        AdConfigs.openAdConfigs = result.data?.adconfigs
                        AdFactory.loadConfigs()
                        AdFactory.refreshTasks(this@App)
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

fun appContext(): Context = App.instance

fun appScope(): CoroutineScope = App.scope

fun loadBitmap(ctx: Context, path: String): Bitmap? = try {
    // use closes the asset stream; a missing file or any decode error gives null instead of
    // throwing.
    ctx.assets.open(path).use { BitmapFactory.decodeStream(it) }
} catch (e: Exception) {
    null
}
