/*
 * Gives the app one entry point to the VPN service. start launches the service, and connect and
 * disconnect go through withBinder, which runs the call on the bound binder at once or queues it
 * and asks to bind. Queued calls run in order when onServiceConnected delivers the binder. State
 * queries read VpnStateHolder, not the service.
 */
package com.rentenix.vpncore

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.rentenix.vpncore.base.VPN.VPNState
import com.rentenix.vpncore.bean.ConnectTask

/** The app's handle on VpnStatusService: starts it and drives it through its binder. */
class VpnHelper(private val context: Context) {
    private var binder: VpnStatusService.ServiceBinder? = null
    private var binding = false
    private val pending = mutableListOf<(VpnStatusService.ServiceBinder) -> Unit>()

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val b = service as? VpnStatusService.ServiceBinder ?: return
            binder = b
            // Take a snapshot and clear it first, so the list is empty and stable while the queued
            // calls run, and each call runs once.
            val actions = pending.toList()
            pending.clear()
            actions.forEach { it(b) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
            binding = false
        }
    }

    val vpnState: VPNState get() = VpnStateHolder.state

    fun isConnected(): Boolean = VpnStateHolder.state == VPNState.CONNECTED

    fun start() = VpnStatusService.startService(context)

    fun connect(tasks: List<ConnectTask>) = withBinder { it.startAutoConnect(tasks) }

    fun disconnect() = withBinder { it.disconnect() }

    private fun withBinder(action: (VpnStatusService.ServiceBinder) -> Unit) {
        binder?.let { return action(it) }
        pending += action
        // Only one bind is requested at a time. A false return leaves binding false, so the next
        // call asks again.
        if (!binding) {
            binding = context.bindService(VpnStatusService.createIntent(context), conn, Context.BIND_AUTO_CREATE)
        }
    }
}
