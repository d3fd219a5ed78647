/*
 * Walks the launch path with AndroidHost. On first launch, with isFirst removed, the privacy
 * screen comes up, and agreeing stores isFirst false and leaves main as the only screen. On later
 * launches the start animation plays, speeds up for the start ad, shows that ad as a dialog, then
 * finishes and opens main.
 */
package com.rentenix.proxy

import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.SPStaticUtils
import com.example.m149.activity.NewMainActivity
import com.example.m149.activity.NewStartActivity
import com.example.m149.activity.PrivacyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.ApiServerStandIn

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun stand() {
        ApiServerStandIn.start()
    }

    @Test
    fun firstLaunchShowsPrivacyAndAgreeingGoesIntoTheApp() {
        SPStaticUtils.remove("isFirst")
        val host = AndroidHost().launch(NewStartActivity::class.java)
        assertTrue(host.describe(), host.top is PrivacyActivity)
        host.click(R.id.agree).settle(5000)
        assertFalse(SPStaticUtils.getBoolean("isFirst", true))
        assertTrue(host.describe(), host.top is NewMainActivity)
        // A stack of one means privacy finished rather than staying below main.
        assertEquals(1, host.stack.size)
    }

    @Test
    fun laterLaunchPlaysTheAnimationSpeedsUpForTheStartAdAndOpensMain() {
        SPStaticUtils.put("isFirst", false)
        // Launch with no time passed, so the animation speed can be read at a known point.
        val host = AndroidHost().launch(NewStartActivity::class.java, 0)
        val start = host.top as NewStartActivity
        host.settle(1500)
        val lottie = start.findViewById<LottieAnimationView>(R.id.lottie)
        // After 1.5 s the speed should be 7 / 1.5, about 4.67, within 0.01.
        assertEquals(7f / 1.5f, lottie.speed, 0.01f)
        host.settle(6000)
        assertTrue(ShadowDialog.getShownDialogs().isNotEmpty())
        assertTrue(start.isFinishing || start.isDestroyed)
        assertTrue(host.describe(), host.top is NewMainActivity)
    }
}
