/*
 * Makes the VPN tunnels and builds the service's notifications. create returns a new TcpTunnel for
 * each call, while every caller shares one Notifier. The Notifier sets up its notification channel
 * on first use and builds state and traffic notifications from one shared builder.
 */
package com.rentenix.vpncore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.blankj.utilcode.util.ConvertUtils
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.base.VPN.VPNState
import model.VpnType
import tunnel.TcpTunnel

object VpnFactory {
    private val notifier = Notifier()

    /**
     * Each call returns a new tunnel object; none is cached here.
     */
    fun create(type: VpnType): VPN = TcpTunnel(type)

    fun notifier(): Notifier = notifier
}

/** Builds the service's notification (channel "vpn"). */
class Notifier {
    fun buildNotification(context: Context, state: VPNState): Notification = builder(context, state).build()

    fun buildTrafficNotification(context: Context, state: VPNState, upSpeed: Long, downSpeed: Long, upTotal: Long,
                                 downTotal: Long): Notification =
        builder(context, state)
            .setContentText("↑ ${ConvertUtils.byte2FitMemorySize(upSpeed, 1)}/s ↓ ${ConvertUtils.byte2FitMemorySize(downSpeed, 1)}/s")
            .build()

    private var channelMade = false

    private fun builder(context: Context, state: VPNState): NotificationCompat.Builder {
        // once, not on every traffic report
        if (!channelMade && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound; the channel must exist before a
            // notification can post to it on Android O and later.
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
            channelMade = true
        }
        // No else branch: a new VPNState value makes this when fail to compile until it gets a
        // title.
        val title = when (state) {
            VPNState.CONNECTED -> "Connected"
            VPNState.CONNECTING -> "Connecting"
            VPNState.CONNECT_FAIL -> "Connection failed"
            VPNState.DISCONNECTING -> "Disconnecting"
            VPNState.NOT_CONNECTED -> "Not connected"
        }
        // setOnlyAlertOnce keeps the frequent traffic updates from alerting again, and setOngoing
        // keeps the user from swiping the notification away.
        return NotificationCompat.Builder(context, "vpn")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
    }
}
