/*
 * Covers the server list and main menu on NewMainActivity. Choosing a server closes the list and
 * leaves only that server checked, selected and connected on main. Refreshing while connected
 * first asks, then disconnects and reloads while further taps only toast. The menu opens rating,
 * share, mail and privacy. parseGroups keeps groups in first-seen order and takes each group's
 * lowest ping.
 */
package com.rentenix.proxy

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.m149.App
import com.example.m149.activity.NewMainActivity
import com.example.m149.activity.NewReportActivity
import com.example.m149.activity.NewVpsActivity
import com.example.m149.activity.PrivacyActivity
import com.example.m149.bean.FreeServer
import com.example.m149.util.SpUtils
import com.example.m149.util.VpnUtil
import com.rentenix.vpncore.VpnStateHolder
import com.rentenix.vpncore.base.VPN.VPNState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ApiServerStandIn

/** J5 choosing a server, J6 refreshing the list, J16 the main menu, and the grouping rule. */
@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    private val groupNames = listOf("United States", "Japan", "Germany", "United Kingdom")

    private fun start(): AndroidHost {
        ApiServerStandIn.start()
        VpnStateHolder.setState(VPNState.NOT_CONNECTED) // the holder outlives a test
        return AndroidHost().launch(NewMainActivity::class.java)
    }

    /** The server list laid out on a phone-sized screen. */
    private fun rows(host: AndroidHost) = host.top.findViewById<ViewGroup>(R.id.recycle).apply {
        // Width is exactly 1080 and height at most 4000, so the list lays out every row it holds.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
    }

    private fun ViewGroup.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id)

    @Test
    fun choosingAServerMarksItClosesTheListAndMainConnectsToIt() {
        val host = start()
        val main = host.top
        host.click(R.id.serverRow)
        assertTrue(host.top is NewVpsActivity)
        val list = rows(host)
        // Row 1 is an ad row, so the group rows are 0, 2, 3 and 4.
        val groupRows = listOf(0, 2, 3, 4)
        assertEquals(groupNames, groupRows.map { list.text(it, R.id.title).text.toString() })
        assertTrue(list.getChildAt(1).findViewById<View>(R.id.ad_container) != null)
        // delay colours of US 120, JP 300, DE 700, GB 200 ms
        assertEquals(listOf("#2AFFDD", "#FFD92A", "#FF5353", "#2AFFDD").map(Color::parseColor),
            groupRows.map { list.text(it, R.id.sign).currentTextColor })

        App.groups[0].childs[0].ischeck = true // an earlier choice
        // Tapping Japan's group row expands its own nested list of servers.
        host.clickRow(R.id.recycle, 2)
        val japan = rows(host).getChildAt(2) as ViewGroup
        assertEquals(View.VISIBLE, japan.findViewById<View>(R.id.recycle).visibility)
        // Tap the first server inside Japan's nested list, which is JP 1.
        host.clickRow(R.id.recycle, 0, inside = japan)

        assertTrue(host.stack.none { it.controller.get() is NewVpsActivity })
        // The earlier choice is cleared, leaving JP 1 as the only checked server.
        assertEquals(listOf("JP 1"), App.groups.flatMap { it.childs }.filter { it.ischeck }.map { it.servername })
        assertEquals("JP 1", VpnUtil.selectedServer.value?.servername)
        assertEquals(VPNState.CONNECTED, VpnStateHolder.state)
        assertEquals("JP 1", main.findViewById<TextView>(R.id.serverName).text.toString())
        assertEquals("Connected", main.findViewById<TextView>(R.id.stateText).text.toString())
    }

    @Test
    fun theSelectedRowWithNoServerChosenClosesTheList() {
        val host = start()
        VpnUtil.selectedServer.value = null // an empty server list leaves none chosen
        // Tap the list's selected-server row while nothing is selected.
        host.click(R.id.serverRow).click(R.id.constraintLayout6)
        assertTrue(host.top is NewMainActivity)
    }

    @Test
    fun refreshWhileConnectedAsksThenDisconnectsAndReloadsAndTapsWhileLoadingOnlyToast() {
        val host = start().click(R.id.lottie).settle(3000)
        assertTrue(host.top is NewReportActivity)
        host.back().click(R.id.serverRow)
        // Clear the cached list so the later check proves the reload wrote it again.
        SpUtils.putString(host.app, "vps", null)

        host.click(R.id.refresh)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(confirm.isShowing)
        // Until the positive button is pressed, the VPN stays connected.
        assertEquals(VPNState.CONNECTED, VpnStateHolder.state)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(2500)
        assertEquals(VPNState.NOT_CONNECTED, VpnStateHolder.state)
        host.top.findViewById<View>(R.id.refresh).performClick() // still loading
        // utilcode shows its toast text in its own view
        assertEquals("Please Wait later", ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString())

        // After 15 s the list is cached again in the same group order and the loading view is
        // hidden.
        host.settle(15000)
        assertTrue(SpUtils.getString(host.app, "vps")!!.contains("JP 1"))
        assertEquals(groupNames, App.groups.map { it.groupName })
        assertFalse(host.top.findViewById<View>(R.id.loading).isShown)
    }

    @Test
    fun menuRowsRateShareMailAndOpenPrivacy() {
        // Row 0 (rate) opens the store prompt dialog.
        val host = start().clickRow(R.id.menuList, 0)
        val list = host.top.findViewById<ViewGroup>(R.id.menuList)
        assertEquals(listOf("Rate us", "Share to Friends", "Feedback", "Privacy Policy"),
            (0 until list.childCount).map { list.text(it, R.id.title).text.toString() })
        assertTrue("Enjoying the app? Rate us in the store." in host.texts())
        ShadowDialog.getLatestDialog().dismiss()

        host.clickRow(R.id.menuList, 1).clickRow(R.id.menuList, 2).clickRow(R.id.menuList, 3)
        // Share and Feedback each send one external intent, in that order; Privacy opens an
        // activity instead.
        val (share, mail) = host.external.takeLast(2)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.action)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)
        assertTrue(host.stack.any { it.controller.get() is PrivacyActivity })
    }

    @Test
    fun parseGroupsKeepsFirstSeenOrderAndTheFastestPing() {
        fun s(name: String, group: String, ping: Int) = FreeServer(name, group, ping = ping)
        // J1 Japan 300, U1 US 140, J2 Japan 90, U2 US 120: Japan is seen first with minimum 90, US
        // follows with minimum 120, and servers keep their input order.
        val groups = VpnUtil.parseGroups(listOf(s("J1", "Japan", 300), s("U1", "US", 140), s("J2", "Japan", 90), s("U2", "US", 120)))
        assertEquals(listOf("Japan" to 90, "US" to 120), groups.map { it.groupName to it.ping })
        assertEquals(listOf("J1", "J2"), groups[0].childs.map { it.servername })
    }
}
