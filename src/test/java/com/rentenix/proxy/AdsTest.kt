/*
 * Drives the ad flow under Robolectric through AndroidHost, with ApiServerStandIn started before
 * each test. It covers three things: the start screen ending with one home ad, the config becoming
 * one task per place, and how AdFactory.showAd handles each type and place. AdConfigs and
 * AdFactory keep their lists between calls, so a test that swaps the config reloads it and clears
 * the tasks before refreshing.
 */
package com.rentenix.proxy

import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SPStaticUtils
import com.example.ad.AdConfigs
import com.example.ad.AdFactory
import com.example.m149.activity.NewStartActivity
import com.example.m149.activity.PrivacyActivity
import com.example.m149.bean.AdContent
import com.example.m149.bean.Adconfigss
import com.rentenix.vpncore.VpnStateHolder
import com.rentenix.vpncore.base.VPN.VPNState
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.ApiServerStandIn

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var host: AndroidHost

    @Before
    fun stand() {
        ApiServerStandIn.start()
        // With isFirst false, launching the start screen skips the privacy screen and goes on to
        // main.
        SPStaticUtils.put("isFirst", false)
        host = AndroidHost()
    }

    private fun places() = AdFactory.getTasks().map { it.getPlace() }

    @Test
    fun mainShowsOneHomeAdInItsContainer() {
        host.launch(NewStartActivity::class.java, 8000)
        val box = host.top.findViewById<FrameLayout>(R.id.adContainer)
        // Shown ads render here as a TextView whose text begins "Ad: ", so one such child means
        // exactly one home ad.
        assertEquals(1, box.childCount)
        assertTrue((box.getChildAt(0) as TextView).text.startsWith("Ad: "))
    }

    @Test
    fun confMakesOneTaskPerPlaceAndFinishAndReportWaitForTheVpn() {
        host.launch(PrivacyActivity::class.java)
        assertEquals(listOf("start", "home", "finish", "report"), AdConfigs.openAdConfigs!!.map { it.loc })
        AdFactory.refreshTasks(host.app)
        host.settle(1000)
        assertEquals(listOf("start", "home", "finish", "report"), places())
        // While the VPN is down, the finish and report tasks still exist but are also listed as
        // removed, waiting for a connection.
        assertEquals(listOf("finish", "report"), AdFactory.getRemovedTasks().map { it.getPlace() })
        VpnStateHolder.setState(VPNState.CONNECTED)
        val parked = AdFactory.getTasks().toList()
        // Keep the parked tasks so the check can prove that refreshing while connected built new
        // ones.
        AdFactory.refreshTasks(host.app)
        host.settle(1000)
        val loaded = AdFactory.getTasks().filter { it.getPlace() == "finish" || it.getPlace() == "report" }
        assertTrue(loaded.size == 2 && loaded.all { it.isAdReady() && it !in parked })
        // The state holder lives for the whole process, so reset it for later tests.
        VpnStateHolder.setState(VPNState.NOT_CONNECTED)
    }

    @Test
    fun showAdFallsBackAsWritten() {
        val activity = host.launch(PrivacyActivity::class.java).top as AppCompatActivity
        // start is an open interstitial place, home is an open native place, and finish is a
        // closed place.
        AdConfigs.openAdConfigs = arrayListOf(
            Adconfigss("start", true, listOf(AdContent("u-int", "int", 1))),
            Adconfigss("home", true, listOf(AdContent("u-nav", "nav", 1))),
            Adconfigss("finish", false, listOf(AdContent("u-int2", "int", 1)))
        )
        AdFactory.loadConfigs()
        // Clear old tasks so the refresh builds tasks from this config alone.
        AdFactory.getTasks().clear()
        AdFactory.refreshTasks(activity)
        host.settle(1000)
        val done = ArrayList<String>()
        val box = FrameLayout(activity)
        // Each show runs in the activity's lifecycle scope, then lets 100 ms pass so after can
        // run.
        fun show(type: String, place: String) {
            activity.lifecycleScope.launch { AdFactory.showAd(type, place, activity, box) { done += place } }
            host.settle(100)
        }
        val dialogs = ShadowDialog.getShownDialogs().size
        show("int", "finish")
        show("int", "nope")
        // a closed or missing place runs after at once, with no ad
        assertEquals(listOf("finish", "nope"), done)
        // No dialog appeared for the closed or unknown place.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        // "start" is served by an "int" task: after runs once the interstitial is closed
        show("start", "start")
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        host.settle(1500)
        assertEquals("start", done.last())
        // "home" also takes "nav" tasks
        show("ban", "home")
        assertEquals("Ad: native u-nav", (box.getChildAt(0) as TextView).text)
        // two "int" tasks still loading their second unit: after runs once, not once a task
        fun twoUnits(unit: String) = listOf(AdContent("", "int", 1), AdContent(unit, "int", 1))
        AdConfigs.openAdConfigs = arrayListOf(Adconfigss("a", true, twoUnits("u-a")), Adconfigss("b", true, twoUnits("u-b")))
        AdFactory.loadConfigs()
        AdFactory.getTasks().clear()
        AdFactory.refreshTasks(activity)
        host.settle(400)
        done.clear()
        // The two places each have a task, yet after ran once, for "a" only.
        show("int", "a")
        assertEquals(listOf("a"), done)
        // Empty the task list so nothing carries into the next test.
        AdFactory.getTasks().clear()
    }
}
