/*
 * Splash screen that sends first-time users to the privacy screen and everyone else through a
 * Lottie animation, an optional "start" ad and then the main screen. On later launches it
 * refreshes ad tasks and plays the animation at a speed set by the stored "launchTime". A polling
 * coroutine raises that speed once a ready start ad appears. When the animation ends, stored flags
 * decide whether the ad is shown before NewMainActivity opens. Back presses are ignored.
 */
package com.example.m149.activity

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.example.ad.AdFactory
import com.example.m149.appScope
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivityStartBinding
import com.rentenix.proxy.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NewStartActivity : BaseActivity<ActivityStartBinding>() {

    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // "isFirst" defaults to true, so a launch with no stored value goes to PrivacyActivity and
        // finishes at once, with no ad refresh and no animation.
        val isFirst = SPStaticUtils.getBoolean("isFirst", true)
        if (isFirst) {
            Log.d("StartActivity", "startPrivacyActivity")
            startActivity(Intent(this, PrivacyActivity::class.java))
            finish()
        } else {
            AdFactory.refreshTasks(this@NewStartActivity)
            val lottieAnimationView = findViewById<LottieAnimationView>(R.id.lottie)
            lottieAnimationView.setAnimation("start.json")
            lottieAnimationView.playAnimation()
            // Speed is 7 divided by the stored launch time: the default 10 gives 0.7x, and a
            // stored 7 gives normal speed.
            lottieAnimationView.speed = 7f / SPStaticUtils.getInt("launchTime", 10)
            // Speed the animation up once a start ad is ready
            lifecycleScope.launch(Dispatchers.Main) {
                try {
                    // Polls once a second until some "start" task reports ready, or until
                    // lifecycleScope is cancelled with the activity.
                    while (true) {
                        val task = AdFactory.getTasks().firstOrNull { it.type == "start" && it.isAdReady() }
                        if (task != null) {
                            // 7 / 1.5 is about 4.67x, so the rest of the animation finishes
                            // quickly once the ad can be shown.
                            lottieAnimationView.speed = 7f / 1.5f
                            break
                        }
                        delay(1000)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            lottieAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                // Fires only when the animation plays to its end; a cancelled animation goes to
                // onAnimationCancel, which does nothing.
                override fun onAnimationEnd(animation: Animator) {
                    lifecycleScope.launch {
                        // getBoolean returns a non-null value, so this is a plain true check. With
                        // the default true, "showStart" decides whether the ad is shown; a stored
                        // false for "isFirstAd" falls to the branch that always shows it.
                        if (SPStaticUtils.getBoolean("isFirstAd", true) != false) {
                            if (SPStaticUtils.getBoolean("showStart", true)) {
                                AdFactory.showAd(
                                    "start",
                                    "start",
                                    this@NewStartActivity,
                                    after = {
                                        appScope().launch {
                                            // Runs in appScope() rather than lifecycleScope, so
                                            // the delayed finish is not tied to this activity's
                                            // lifecycle. This activity stays in the back stack for
                                            // 2000 ms after NewMainActivity starts.
                                            startActivity(
                                                Intent(
                                                    this@NewStartActivity,
                                                    NewMainActivity::class.java
                                                )
                                            )
                                            delay(2000)
                                            finish()
                                        }
                                    }
                                )
                            } else {
                                appScope().launch {
                                    // Same navigation as the ad path, taken when "showStart" is
                                    // false, so no start ad is shown.
                                    startActivity(Intent(this@NewStartActivity, NewMainActivity::class.java))
                                    delay(2000)
                                    finish()
                                }
                            }

                        } else {
                            // Reached only when "isFirstAd" is stored false; the start ad is shown
                            // without checking "showStart".
                            AdFactory.showAd("start", "start", this@NewStartActivity, after = {
                                appScope().launch {
                                    startActivity(Intent(this@NewStartActivity, NewMainActivity::class.java))
                                    delay(2000)
                                    finish()
                                }
                            })
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })


        }
    }

    override fun initData() {
    }


    // 重写返回键事件以忽略
    override fun onBackPressed() {
    }


}
