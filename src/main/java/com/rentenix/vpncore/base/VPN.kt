package com.rentenix.vpncore.base

import com.rentenix.vpncore.VpnStatusService
import com.rentenix.vpncore.bean.Connection
import model.VpnType

/** One VPN engine of a given type, driven by VpnStatusService. */
interface VPN {
    val type: VpnType

    fun start(service: VpnStatusService)

    suspend fun connect(connects: List<Connection>)

    /** Suspends until the current connect attempt has ended (connected or failed). */
    suspend fun awaitConnect()

    suspend fun disconnect()

    suspend fun release()

    fun isConnected(): Boolean

    enum class VPNState { CONNECTED, CONNECTING, CONNECT_FAIL, DISCONNECTING, NOT_CONNECTED }
}
