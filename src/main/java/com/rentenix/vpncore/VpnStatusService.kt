/*
 * A foreground service that owns the single active VPN. It runs ordered connection attempts and
 * mirrors state and traffic into one notification and into VpnStateHolder. Clients bind through
 * ServiceBinder: startAutoConnect queues tasks, and each attempt first switches the VPN type if
 * needed, which disconnects and releases the old instance before creating the new one. reportState
 * drives the queue by trying the next task after a failure and ending auto-connect on success or
 * when no tasks remain. Work runs as coroutines on the executor's scope, which is built with the
 * main-thread dispatcher.
 */
package com.rentenix.vpncore

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.base.VPN.VPNState
import com.rentenix.vpncore.base.VPN.VPNState.CONNECTED
import com.rentenix.vpncore.base.VPN.VPNState.CONNECTING
import com.rentenix.vpncore.base.VPN.VPNState.CONNECT_FAIL
import com.rentenix.vpncore.base.VPN.VPNState.DISCONNECTING
import com.rentenix.vpncore.base.VPN.VPNState.NOT_CONNECTED
import com.rentenix.vpncore.bean.ConnectTask
import com.rentenix.vpncore.bean.Connection

import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import model.VpnType
import util.VpnExecutor
import util.log

class VpnStatusService : Service() {

    companion object {
        fun createIntent(context: Context) =
            Intent(context, VpnStatusService::class.java)

        fun startService(context: Context) {
            val intent = createIntent(context).apply {
                // This action must match the one checked in onStartCommand, because only that
                // branch calls startForeground, which Android requires after
                // startForegroundService.
                action = "ACTION_START_SERVICE"
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }

    private val binder = ServiceBinder()
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var executor: VpnExecutor
    private lateinit var notificationManager: NotificationManagerCompat

    private var autoConnecting = false
    private var taskQueue: TaskQueue? = null

    @Volatile
    private var vpn: VPN? = null

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        executor = VpnExecutor(Dispatchers.Main.immediate)
        notificationManager = NotificationManagerCompat.from(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        stopForeground(true)

        // Release runs inside the same coroutine before close, so the VPN is released before the
        // executor is closed.
        executor.scope.launch {
            vpn?.release()
            executor.close()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            return super.onStartCommand(null, flags, startId)
        }

        when (intent.action) {
            // 开启启动前台服务
            "ACTION_START_SERVICE" -> {
                // ID 876 is also used by both notify helpers, so every later update replaces this
                // foreground notification instead of adding another.
                startForeground(876, showNotification(VpnStateHolder.state))
            }
        }
        return START_NOT_STICKY
    }

    /**
     * 重置自动连接状态
     */
    private fun resetAutoConnect(autoConnecting: Boolean) {
        // Dropping the queue discards any attempts left from an earlier run before a new queue is
        // installed.
        this.autoConnecting = autoConnecting
        taskQueue = null
        VpnStateHolder.connects.clear()
    }

    private fun showNotification(state: VPNState): Notification {
        val notification = VpnFactory.notifier().buildNotification(this, state)
        notificationManager.notify(876, notification)
        return notification
    }

    private fun showTrafficNotification(state: VPNState, upSpeed: Long, downSpeed: Long, upTotal: Long,
                                        downTotal: Long): Notification {
        val notification = VpnFactory.notifier().buildTrafficNotification(this, state, upSpeed, downSpeed, upTotal, downTotal)
        notificationManager.notify(876, notification)
        return notification
    }

    fun reportTraffic(upSpeed: Long, downSpeed: Long, upTotal: Long, downTotal: Long) {
        showTrafficNotification(VpnStateHolder.state, upSpeed, downSpeed, upTotal, downTotal)

        VpnStateHolder.record(upSpeed, downSpeed, upTotal, downTotal)
    }

    fun reportState(state: VPNState) {
        log("VpnStatusService, state = $state")
        // While auto-connecting, NOT_CONNECTED is swallowed and intermediate failures are not
        // published. With tasks A and B, A is polled first; if A fails, B remains and is tried,
        // and only if B also fails is CONNECT_FAIL published.
        if (autoConnecting) {
            when (state) {
                CONNECTED -> stopAutoConnect(true)
                NOT_CONNECTED -> return
                CONNECT_FAIL -> if (hasPendingTasks(taskQueue)) {
                    autoConnectNext()
                    return
                } else {
                    stopAutoConnect(false)
                }
                else -> {}
            }
        }
        VpnStateHolder.setState(state)
        // The notification is posted to the main looper, so it is built there whatever thread
        // reported the state.
        handler.post {
            showNotification(state)
        }
    }

    private fun stopAutoConnect(connected: Boolean) {
        // Only clears the flag; any remaining queue stays until the next resetAutoConnect.
        autoConnecting = false
    }

    inner class ServiceBinder : Binder() {
        fun startAutoConnect(tasks: List<ConnectTask>) = autoConnect(tasks)

        fun disconnect(): Job {
            // Clearing the flag first makes the states that follow the disconnect get published
            // directly, not treated as auto-connect results.
            autoConnecting = false
            VpnStateHolder.setState(DISCONNECTING)
            return this@VpnStatusService.disconnect()
        }
    }

    /**
     * 整个tun生命周期里面只有一个VPN，如果进行切换VPN需要先断开当前的VPN，
     * 然后销毁VPN进行其他VPN的创建
     */
    private fun switchVpn(type: VpnType) = executor.scope.launch {
        if (hasVpn()) {
            if (isVpnConnected()) {
                // Joining waits for the disconnect to finish before the instance is released.
                disconnect().join()
            }

            vpn?.release()
        }

        // The new VPN is started before it is stored and its type published.
        VpnFactory.create(type).also {
            it.start(this@VpnStatusService)
            this@VpnStatusService.vpn = it
            VpnStateHolder.setType(it.type)
        }
    }

    /**
     * 断开当前VPN
     */
    private fun disconnect() = executor.scope.launch {
        vpn?.disconnect()
    }

    /**
     * 自动连接：按顺序尝试任务队列中的连接
     */
    private fun autoConnect(tasks: List<ConnectTask>) = executor.scope.launch {
        log("VpnStatusService: autoConnect()")
        resetAutoConnect(true)
        taskQueue = TaskQueue(tasks)

        // With an empty task list no attempt is made, and autoConnecting stays true.
        if (hasPendingTasks(taskQueue)) {
            autoConnectNext().join()
        }
    }

    /**
     * 自动连接下一个
     */
    private fun autoConnectNext() = executor.scope.launch {
        // When the queue is empty or null the task is null, so no switch happens and the current
        // VPN is asked to connect with an empty list.
        val task = taskQueue?.pollNext()
        task?.type?.let {
            switchVpnIfNeeded(it)
        }
        startConnect(task?.connects ?: emptyList())
    }

    private suspend fun startConnect(connects: List<Connection>) {
        // Without a VPN nothing happens, and the state is not set to CONNECTING.
        vpn?.let {
            VpnStateHolder.setState(CONNECTING)
            it.connect(connects)
            it.awaitConnect()
        }
    }

    /**
     * 进行VPN的切换：如果VPN已经是当前VPN，那么不用做任何事情
     * 如果不是，那么就需要进行VPN的切换处理
     */
    private suspend fun switchVpnIfNeeded(type: VpnType) {
        val current = if (hasVpn()) this.vpn else null
        // A missing VPN gives a null type, which never equals the requested type, so the first
        // task always creates a VPN.
        if (current?.type != type) {
            switchVpn(type).join()
        }
    }

    private fun hasVpn() = vpn != null

    private fun isVpnConnected() = vpn?.let { it.isConnected() } ?: false

    /**
     * A null queue counts as having no pending tasks.
     */
    private fun hasPendingTasks(taskQueue: TaskQueue?) = taskQueue?.tasks?.isNotEmpty() ?: false

    private class TaskQueue(allTasks: List<ConnectTask>) {
        /**
         * Copies the list so that polling never changes the caller's list; poll returns null once
         * the copy is empty.
         */
        val tasks = LinkedList(allTasks)

        fun pollNext(): ConnectTask? {
            return tasks.poll()
        }
    }
}
