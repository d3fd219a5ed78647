/*
 * Runs a timed scan screen: four Lottie views start looping, then a coroutine in lifecycleScope
 * switches lottie1, lottie2 and lottie3, one second apart, to a different asset played once. About
 * three seconds in, it checks connectivity and, when connected, shows an "int" ad before moving
 * on. openResultPage then picks the report or failure screen by Wi‑Fi state and finishes this
 * activity. Because the work runs in lifecycleScope, leaving the screen early cancels the sequence
 * and no result screen is opened.
 */
package com.example.m149.activity

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.BarUtils
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivitySecurityBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SecurityActivity : BaseActivity<ActivitySecurityBinding>() {


    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        // No callback is attached, so nothing below depends on the outcome of this request.
        PermissionUtils
            .permission("LOCATION")
            .request()

        BarUtils.transparentStatusBar(this)
        mBinding.imageView3.setOnClickListener {
            onBackPressed()
        }
        mBinding.lottie.setAnimation("wifi安全检测.json")
        // An infinite repeat count makes Lottie loop until another animation is set.
        mBinding.lottie.setRepeatCount(ValueAnimator.INFINITE)
        mBinding.lottie.playAnimation()

        mBinding.lottie1.setAnimation("安全检测loding.json")
        mBinding.lottie1.setRepeatCount(ValueAnimator.INFINITE)
        mBinding.lottie1.playAnimation()

        mBinding.lottie2.setAnimation("安全检测loding.json")
        mBinding.lottie2.setRepeatCount(ValueAnimator.INFINITE)
        mBinding.lottie2.playAnimation()

        mBinding.lottie3.setAnimation("安全检测loding.json")
        mBinding.lottie3.setRepeatCount(ValueAnimator.INFINITE)
        mBinding.lottie3.playAnimation()
        // Timeline: lottie1 switches at about 1 s, lottie2 at 2 s, lottie3 at 3 s, then navigation
        // starts.
        lifecycleScope.launch {
            delay(1000)
            mBinding.lottie1.setAnimation("安全检测完成.json")
            // A repeat count of 0 plays the new asset once and stops, unlike the infinite loop set
            // earlier.
            mBinding.lottie1.setRepeatCount(0)
            mBinding.lottie1.playAnimation()
            delay(1000)
            mBinding.lottie2.setAnimation("安全检测完成.json")
            mBinding.lottie2.setRepeatCount(0)
            mBinding.lottie2.playAnimation()
            delay(1000)
            mBinding.lottie3.setAnimation("安全检测完成.json")
            mBinding.lottie3.setRepeatCount(0)
            mBinding.lottie3.playAnimation()
            lifecycleScope.launch {
                val isConnected = NetworkUtils.isConnected()
                if (isConnected) {
                    // Navigation happens only inside this callback, so the result page waits until
                    // AdFactory invokes it.
                    AdFactory.showAd("int", "finish", this@SecurityActivity) {
                        openResultPage()
                    }
                } else {
                    openResultPage()
                }
            }

        }
    }

    private fun openResultPage() {
        // The destination is decided here by its own check, apart from the
        // NetworkUtils.isConnected() result above.
        val intent = if (NetworkUtils.isWifiConnected()) {
            Intent(this, SecurityReportActivity::class.java)
        } else {
            Intent(this, WifiFailActivity::class.java)
        }
        startActivity(intent)
        // Finishing removes the scan screen, so pressing back on the result page does not return
        // here.
        finish()
    }
}
