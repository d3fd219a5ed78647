/*
 * Shows a report screen after a connection attempt: the title and image follow whether the VPN
 * helper says it is connected, and the screen shows the selected server's flag and location, live
 * upload and download traffic, and a one-time rating prompt. The rating prompt is hidden for good
 * once the isRating preference is stored. On each start, a background coroutine waits for window
 * focus, then checks once a second for a ready "nav" ad and shows it in one of two containers.
 * Stopping clears the second container, and a back press can show an "int" ad when the
 * reportBackAd preference is set.
 */
package com.example.m149.activity

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.example.m149.App
import com.example.m149.RatingView
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivityMobBinding
import com.example.m149.loadBitmap
import com.example.m149.util.DialogUtil
import com.example.m149.util.VpnUtil
import com.rentenix.proxy.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NewReportActivity : BaseActivity<ActivityMobBinding>() {
    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        SPStaticUtils.put("isFirstVpn",false)
        // 初始化连接状态
        val isConnected = App.vpnHelper?.isConnected() == true


        if (isConnected) {
            mBinding.title.text = "Connect Success"
            mBinding.imageView4.setImageResource(R.drawable.pic_report_success)
        } else {
            mBinding.title.text = "Connect Report"
            mBinding.imageView4.setImageResource(R.drawable.pic_report_fail)
        }

        try {
            // When the server or its code is null, the template puts the text "null" into the
            // path; any exception from loading is printed and the flag image is left unchanged.
            val src = loadBitmap(this,"country/${VpnUtil.selectedServer.value?.country_short?.uppercase(Locale.getDefault())}.webp")
            mBinding.flag.setImageBitmap(src)
        }catch (e:Exception){
            e.printStackTrace()
        }
        // orEmpty keeps a missing country or city blank instead of printing "null".
        mBinding.country.text = "IP："+VpnUtil.selectedServer.value?.country_short.orEmpty()+"  "+VpnUtil.selectedServer.value?.city.orEmpty()


        mBinding.imageView3.setOnClickListener{
            onBackPressed()
        }
        val isRating = SPStaticUtils.getBoolean("isRating",false)
        // The prompt is only made visible here; a stored rating leaves the layout's own visibility
        // in place.
        if(!isRating) {
            mBinding.rootrating.visibility = View.VISIBLE
        }

        val lottie = mBinding.lottie

        // Byte counts are shown with one decimal place, so 1536 bytes displays as 1.5KB.
        App.uploadTraffic.observe(this) { speed ->
            mBinding.up.text = ConvertUtils.byte2FitMemorySize(speed,1)
        }

        App.downloadTraffic.observe(this) { speed ->
            mBinding.down.text = ConvertUtils.byte2FitMemorySize(speed,1)
        }
        val ratingView: RatingView = findViewById(R.id.ratingView)

        // 设置评分监听器
        ratingView.setOnRatingChangeListener(object : RatingView.OnRatingChangeListener {
            override fun onRatingChange(rating: Float) {
                // The border is inclusive: 3.0 opens the feedback email, while 3.5 opens the rate
                // dialog.
                if (rating <= 3) {
                    DialogUtil.sendEmail(this@NewReportActivity, "feedback@mail.example")
                } else {
                    DialogUtil.showRateDialog(this@NewReportActivity)
                }
                val layout =findViewById<ConstraintLayout>(R.id.rootrating)
                layout.visibility = View.GONE
                // Storing the flag stops initView from showing the prompt on later visits.
                SPStaticUtils.put("isRating",true)
            }
        })

        lottie.apply {
            repeatCount = ValueAnimator.INFINITE
            setAnimation("rating.json")
            playAnimation()
        }
    }

    override fun initData() {
    }

    override fun onBackPressed() {
        super.onBackPressed()
        if(SPStaticUtils.getBoolean("reportBackAd",false)){
            lifecycleScope.launch {
                AdFactory.showAd("int",
                    "finish", this@NewReportActivity, fullScreen = true) {}
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // The loop runs off the main thread, and first { it } suspends it until hasFocusState
        // emits true.
        lifecycleScope.launch(Dispatchers.Default) {
            hasFocusState.first { it }

            while (isFront()) {
                // The first ready nav task ends the loop, so each start shows at most one nav ad
                // from here.
                val needed = AdFactory.tasks.firstOrNull { it.type == "nav" && it.isAdReady() }

                if (needed != null) {
                    // navFirst picks the target container: adContainer when set, adContainer1
                    // otherwise.
                    if(SPStaticUtils.getBoolean("navFirst",false)) {
                        // The inner launch uses lifecycleScope's main dispatcher, so the ad view
                        // is attached on the UI thread.
                        lifecycleScope.launch {


                            AdFactory.showAd(
                                "nav",
                                "report",
                                this@NewReportActivity,
                                findViewById(R.id.adContainer),
                                fullScreen = true
                            )
                        }
                    }else{
                        lifecycleScope.launch {

                            AdFactory.showAd(
                                "nav",
                                "report",
                                this@NewReportActivity,
                                findViewById(R.id.adContainer1),
                                fullScreen = true
                            )
                            Log.d("reportsize", findViewById<ViewGroup>(R.id.adContainer1).childCount.toString())
                        }
                    }
                    break
                }

                // With no ready ad, the loop waits one second and then checks again.
                delay(1000)
            }
        }




        // The listener is set again on every start; it opens SecurityActivity and finishes this
        // screen.
        mBinding.netcheck.setOnClickListener {
            startActivity(Intent(this, SecurityActivity::class.java))
            finish()
        }


    }





    override fun onStop() {
        super.onStop()
        // Only adContainer1 is emptied, so the next start can fill it again.
        mBinding.adContainer1.removeAllViews()
    }
}
