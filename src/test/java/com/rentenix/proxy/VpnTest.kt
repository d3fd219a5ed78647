package com.rentenix.proxy

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import com.example.m149.App
import com.example.m149.activity.NewMainActivity
import com.example.m149.activity.NewReportActivity
import com.example.m149.activity.NewStartActivity
import com.example.m149.util.VpnUtil
import com.rentenix.vpncore.VpnStateHolder
import com.rentenix.vpncore.VpnStatusService
import com.rentenix.vpncore.base.VPN.VPNState
import com.rentenix.vpncore.base.VPN.VPNState.CONNECTED
import com.rentenix.vpncore.base.VPN.VPNState.CONNECTING
import com.rentenix.vpncore.base.VPN.VPNState.CONNECT_FAIL
import com.rentenix.vpncore.base.VPN.VPNState.DISCONNECTING
import com.rentenix.vpncore.base.VPN.VPNState.NOT_CONNECTED
import com.rentenix.vpncore.bean.ConnectTask
import com.rentenix.vpncore.bean.Connection
import java.net.ServerSocket
import model.VpnType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ApiServerStandIn
import standin.VpnEndpointStandIn

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private lateinit var host: AndroidHost
    /**
     * Every value posted to stateLiveData, in order of arrival, so a test can compare whole
     * transition sequences.
     */
    private val states = ArrayList<VPNState>()

    @Before
    fun stand() {
        ApiServerStandIn.start()
        SPStaticUtils.put("isFirst", false)
        host = AndroidHost().launch(NewStartActivity::class.java, 8000)
        // observeForever hands over the LiveData's current value at once if it has one, which is
        // why the list is cleared on the next line; tests then see only their own transitions.
        VpnStateHolder.stateLiveData.observeForever { states += it }
        states.clear()
    }

    private fun stateText() = host.top.findViewById<TextView>(R.id.stateText).text.toString()

    @Test
    fun tapConnectsShowsTheFinishAdThenTheReportAndASecondTapDisconnects() {
        host.click(R.id.lottie)
        assertEquals(listOf(CONNECTING, CONNECTED), states)
        assertTrue(ShadowDialog.getShownDialogs().isNotEmpty())
        // describe() is the failure message, so a failing check prints the front screen.
        assertTrue(host.describe(), host.top is NewReportActivity)
        host.back()
        assertEquals("Connected", stateText())
        host.click(R.id.lottie)
        assertEquals("Disconnected", stateText())
        assertEquals(NOT_CONNECTED, VpnStateHolder.state)
    }

    @Test
    fun aRefusingServerFailsAfterTheNextTaskWasTried() {
        // Picks the first server of the Germany group, which this test expects to refuse
        // connections, so every connect attempt fails.
        VpnUtil.selectedServer.value = App.groups.first { it.groupName == "Germany" }.childs[0]
        host.settle(500).click(R.id.lottie).settle(3000)
        // the first type's failure stays hidden while the second type is tried
        assertEquals(listOf(CONNECTING, CONNECTING, CONNECT_FAIL), states.take(3))
        // STEALTH as the type after the failure shows that a later connect task was tried after
        // the first one failed.
        assertEquals(VpnType.STEALTH, VpnStateHolder.type)
        assertTrue(host.describe(), host.top is NewReportActivity)
        assertTrue(host.texts().contains("Connect Report"))
    }

    @Test
    fun selectModeReconnectsWithTheGivenMode() {
        host.click(R.id.lottie).back()
        // Clears the states recorded by the first connect, so the check below sees only the
        // reconnect that selectMode causes.
        states.clear()
        (host.top as NewMainActivity).selectMode(2)
        host.settle(4000)
        assertEquals(listOf(DISCONNECTING, NOT_CONNECTED, CONNECTING, CONNECTED), states)
        assertEquals(VpnType.STEALTH, VpnStateHolder.type)
    }

    @Test
    fun serviceNotifiesEachStateAndTrafficAndSwallowsNotConnectedWhileAutoConnecting() {
        // single() fails the test unless the host started exactly one service.
        val service = host.services.single() as VpnStatusService
        // Binds by calling onBind directly and casts the result to the service's own binder, so
        // the test can start and stop connections without going through the UI.
        val binder = service.onBind(VpnStatusService.createIntent(host.app)) as VpnStatusService.ServiceBinder
        val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads the title and text of notification 876 as one string.
        fun text() = shadowOf(nm).getNotification(876).extras.run { "${getString(Notification.EXTRA_TITLE)} ${getCharSequence(Notification.EXTRA_TEXT)}" }
        binder.startAutoConnect(listOf(ConnectTask(VpnType.STANDARD, listOf(Connection("127.0.0.1", VpnEndpointStandIn.port)))))
        service.reportState(NOT_CONNECTED)
        // Reporting NOT_CONNECTED while an auto connect is running must leave the state at
        // CONNECTING.
        assertEquals(CONNECTING, VpnStateHolder.state)
        host.settle(500)
        assertTrue(text(), text().startsWith("Connected"))
        host.settle(3000)
        assertTrue(App.uploadTraffic.value!! > 0 && App.downloadTraffic.value!! > 0)
        assertTrue(text(), text().contains("↑"))
        binder.disconnect()
        // DISCONNECTING comes at once; NOT_CONNECTED only after the settle that follows.
        assertEquals(DISCONNECTING, VpnStateHolder.state)
        host.settle(500)
        assertEquals(NOT_CONNECTED, VpnStateHolder.state)
        assertTrue(text(), text().startsWith("Not connected"))
    }
}
