/*
 * Shows the screen that SecurityActivity opens when Wi‑Fi is not connected. It makes the status
 * bar transparent, loads a "nav" ad for "report" into adContainer, and lets imageView3 act as
 * back.
 */
package com.example.m149.activity

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.BarUtils
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivityWifiFailReportBinding
import com.rentenix.proxy.R
import kotlinx.coroutines.launch

class WifiFailActivity:BaseActivity<ActivityWifiFailReportBinding>()  {

    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        // Runs in lifecycleScope, so the ad request is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            AdFactory.showAd( "nav", "report",this@WifiFailActivity,findViewById(R.id.adContainer))
        }
        mBinding.imageView3.setOnClickListener {
            onBackPressed()
        }
    }
}
