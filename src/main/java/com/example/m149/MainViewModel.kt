/*
 * Holds the main screen's state and starts or stops the VPN connection. switchMode either
 * disconnects, or builds one connect task per VPN type for the chosen server and remembers the
 * calling MainView. A permanent observer on the VPN state then reports back to that view once,
 * with ready or error. refresh reloads the server list, stores it and keeps or replaces the chosen
 * server.
 */
package com.example.m149

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.example.ad.AdFactory
import com.example.m149.bean.FreeServer
import com.example.m149.net.ApiService
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.request
import com.example.m149.util.SpUtils
import com.example.m149.util.VpnUtil
import com.rentenix.vpncore.VpnStateHolder
import com.rentenix.vpncore.base.VPN.VPNState
import com.rentenix.vpncore.bean.ConnectTask
import com.rentenix.vpncore.bean.Connection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import model.VpnType

class MainViewModel : ViewModel() {

    val vpnState: LiveData<VPNState> = VpnStateHolder.stateLiveData
    val requesting = MutableLiveData(false)
    val server: LiveData<FreeServer?> = VpnUtil.selectedServer

    /** 0 tries every VPN type in turn, i uses only the i-th type. */
    private var mode = 0
    private var waiting: MainView? = null

    /**
     * Runs for every state change for as long as the view model lives, whether or not a connect
     * was started here.
     */
    private val stateObserver = Observer<VPNState> { state ->
        if (state == VPNState.CONNECTED) {
            appScope().launch {
                try {
                    RetrofitUtils.retrofit.create(ApiService::class.java).upState()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        val view = waiting ?: return@Observer
        when (state) {
            // The "finish" and "report" tasks were parked until now; the finish ad gets up to 10 s to load.
            VPNState.CONNECTED -> appScope().launch {
                AdFactory.refreshTasks(appContext())
                // Checks every 500 ms, so at most about 20 times, for a ready "finish" ad; after
                // 10 s the view is told ready anyway.
                withTimeoutOrNull(10_000) {
                    while (AdFactory.getTasks().none { it.place == "finish" && it.isAdReady() }) delay(500)
                }
                view.onConnectionReady()
            }
            VPNState.CONNECT_FAIL -> view.onConnectionError()
            else -> return@Observer
        }
        // Cleared right after the coroutine is started, so a later CONNECTED does not call the
        // view a second time; the coroutine keeps its own copy of the view.
        waiting = null
    }

    init {
        // observeForever has no lifecycle owner, so onCleared must remove the observer or it
        // outlives the view model.
        vpnState.observeForever(stateObserver)
    }

    override fun onCleared() {
        vpnState.removeObserver(stateObserver)
    }

    /** Loads /new/vpslist, fills App.groups and keeps the chosen server, or picks the first one. */
    suspend fun refresh(activity: Activity, isInitial: Boolean) {
        // Setting value directly needs the main thread, so refresh must be called from it.
        requesting.value = true
        try {
            request(RetrofitUtils.retrofit.create(ApiService::class.java).getVps(), { result, _, ok ->
                val servers = result.data?.freeServer
                if (ok && servers != null) {
                    SpUtils.putString(activity, "vps", com.blankj.utilcode.util.GsonUtils.toJson(servers))
                    val parsed = VpnUtil.parseGroups(servers)
                    synchronized(App.groups) {
                        App.groups.clear()
                        App.groups.addAll(parsed)
                    }
                    VpnUtil.saveGroups(App.groups)
                    val chosen = VpnUtil.selectedServer.value
                    // The chosen server is kept if a server of the same name is still listed;
                    // otherwise the first server of the first group is chosen, or null if the list
                    // is empty.
                    if (chosen == null || servers.none { it.servername == chosen.servername }) {
                        VpnUtil.selectedServer.postValue(parsed.firstOrNull()?.childs?.firstOrNull())
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs after success, failure or an exception alike, so the progress state is always
        // reset.
        withContext(Dispatchers.Main) { requesting.value = false }
    }

    /** connected is the state the caller sees: true disconnects, false connects to the chosen server. */
    fun switchMode(
        activity: Activity,
        connected: Boolean = App.vpnHelper?.isConnected() == true,
        isInitial: Boolean = false,
        selectMode: Int = mode
    ) {
        val helper = App.vpnHelper ?: return
        if (connected) {
            helper.disconnect()
            return
        }
        // A second connect is ignored while one is running or already up.
        if (helper.vpnState == VPNState.CONNECTED || helper.vpnState == VPNState.CONNECTING) return
        val server = VpnUtil.selectedServer.value ?: return
        // The mode given here also becomes the default for later calls that leave selectMode out.
        mode = selectMode
        waiting = activity as? MainView
        // mode 2 gives only VpnType.values()[1]; 0 or any number past the count of types gives all
        // types, tried in their declared order.
        val types = if (mode in 1..VpnType.values().size) listOf(VpnType.values()[mode - 1]) else VpnType.values().toList()
        helper.connect(types.map { ConnectTask(it, listOf(Connection(server.ip, server.port))) })
    }
}
