/*
 * Holds VPN state for the whole process. setState writes a volatile field that any thread can read
 * at once, then mirrors the value into LiveData: directly on the main thread, by post elsewhere.
 * Posted values can be merged before observers see them. Type and the synchronized connection list
 * are shared slots, and record forwards only the two speeds to the app's traffic LiveData.
 */
package com.rentenix.vpncore

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.example.m149.App
import com.rentenix.vpncore.base.VPN.VPNState
import com.rentenix.vpncore.bean.Connection
import java.util.Collections
import model.VpnType

/** Process-wide VPN state: current state, VPN type, connections in use and traffic. */
object VpnStateHolder {
    @Volatile
    private var current = VPNState.NOT_CONNECTED
    val state: VPNState get() = current

    private val mutableState = MutableLiveData(VPNState.NOT_CONNECTED)
    val stateLiveData: LiveData<VPNState> = mutableState

    @Volatile
    private var currentType: VpnType? = null
    val type: VpnType? get() = currentType

    val connects: MutableList<Connection> = Collections.synchronizedList(mutableListOf())

    fun setState(state: VPNState) {
        current = state
        if (Looper.myLooper() == Looper.getMainLooper()) mutableState.value = state else mutableState.postValue(state)
    }

    fun setType(type: VpnType) {
        currentType = type
    }

    fun record(upSpeed: Long, downSpeed: Long, upTotal: Long, downTotal: Long) {
        App.uploadTraffic.postValue(upSpeed)
        App.downloadTraffic.postValue(downSpeed)
    }
}
