/*
 * Shows a post-connection report screen built with Compose. onCreate reads whether the VPN helper
 * reports a connection and passes that flag to ReportView, which picks the title and image, shows
 * the selected server's flag and location, and places an ad container and an optional rating card.
 * The shared status LiveData links the lifecycle to the ad: onResume posts 1, which makes the
 * container's observer ask AdFactory to fill it, and onPause posts 2, which empties it. Saved
 * preferences decide the order of ad and rating card, whether the card appears, and whether
 * leaving goes through an ad.
 */
package com.example.m149.activity

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.example.m149.App
import com.example.m149.RatingView
import com.example.m149.appContext
import com.example.m149.appScope
import com.example.m149.loadBitmap
import com.example.ad.AdFactory
import com.example.m149.ui.theme.M149Theme
import com.example.m149.ui.view.MyToolbar
import com.example.m149.util.DialogUtil
import com.example.m149.util.VpnUtil
import com.rentenix.proxy.R
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.launch

/**
 * Hosts the report screen; it is its own lifecycle owner for the status observers created inside
 * ReportView.
 */
class ReportActivity : ComponentActivity() {
    /**
     * Lifecycle signal for the ad containers: 0 at start, which no observer acts on, 1 after each
     * resume and 2 after each pause.
     */
    val status = MutableLiveData(0)

    /**
     * Lays out toolbar, result image, server row, then ad slot and rating card; result true gives
     * "Connect Success" and the success image, false gives "Connect Report" and the fail image.
     */
    @Composable
    fun ReportView(activity: Activity, result: Boolean) {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val title = if (result) "Connect Success" else "Connect Report"
            MyToolbar(title, R.drawable.ic_back, { activity.onBackPressed() })
            Image(
                painter = painterResource(if (result) R.drawable.pic_report_success else R.drawable.pic_report_fail),
                contentDescription = "",
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(0.65f)
                    .aspectRatio(1.31f)
                    .align(
                        Alignment.CenterHorizontally
                    )
            )

            // Gap sized as a fraction of the height constraint instead of fixed dp, so it scales
            // with the screen.
            Spacer(modifier = Modifier.fillMaxHeight(0.058f))

            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {

                // Flag path is built from the uppercased country code, e.g. "us" becomes
                // "country/US.webp"; when no bitmap comes back, the elvis branch puts a Spacer of
                // the same 44x26 size so the text keeps its position.
                loadBitmap(
                    activity,
                    "country/${VpnUtil.selectedServer.value?.country_short?.uppercase()}.webp"
                )?.asImageBitmap()?.let { it ->
                    Image(
                        bitmap = it,
                        contentDescription = "",
                        modifier = Modifier
                            .width(44.dp)
                            .height(26.dp)
                    )
                } ?: run {
                    Spacer(
                        modifier = Modifier
                            .width(44.dp)
                            .height(26.dp)
                    )
                }


                // Missing server, country or city falls back to empty strings, so the label still
                // renders with just the prefix.
                Text(
                    text = "IP：${VpnUtil.selectedServer.value?.country_short ?: ""}  ${VpnUtil.selectedServer.value?.city ?: ""}",
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = 12.dp),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }

            Spacer(modifier = Modifier.fillMaxHeight(0.12f))

            // With "navFirst" unset or true, the ad slot comes above the rating card; otherwise
            // the else branch puts the card first.
            if (SPStaticUtils.getBoolean("navFirst", true)) {

                // The factory builds the container once when this node enters composition; its
                // observer is bound to the activity's lifecycle, not to the composable.
                AndroidView(factory = {
                    FrameLayout(it).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                        // LiveData delivers the latest value to a newly active observer, so a 1
                        // posted by onResume before this container exists still triggers the ad.
                        status.observe(this@ReportActivity) {
                            if (it == 1) {
                                LogUtils.i("1231231233")
                                // Each resume starts a new showAd call that targets this same
                                // container.
                                appScope().launch {
                                    AdFactory.showAd("nav", "report", activity, this@apply)
                                }
                            }
                            if (it == 2) {
                                // Pausing clears whatever ad view was placed, so the next resume
                                // fills an empty container.
                                this@apply.removeAllViews()
                            }
                        }

                    }
                },
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth(0.9f)
                        .align(Alignment.CenterHorizontally)
                )

                // The card stays until a rating is recorded; the default false means it shows on
                // first visits.
                if (!SPStaticUtils.getBoolean("isRating", false)) {
                    AndroidView({
                        // Inflated without a parent; AndroidView supplies the layout parameters.
                        val root = LayoutInflater.from(it).inflate(R.layout.rating, null)
                        val lottie = root.findViewById<LottieAnimationView>(R.id.lottie)
                        val rating = root.findViewById<RatingView>(R.id.ratingView)
                        rating.setOnRatingChangeListener(object : RatingView.OnRatingChangeListener {
                            override fun onRatingChange(stars: Float) {
                                // Three stars or fewer opens email feedback, e.g. 3.0; anything
                                // above, e.g. 3.5 or 4.0, opens the rate dialog.
                                if (stars <= 3) {
                                    DialogUtil.sendEmail(it, "feedback@app.example")
                                } else {
                                    DialogUtil.showRateDialog(it as Activity)
                                }
                                // Hides the card at once and stores "isRating", so later
                                // compositions skip the card entirely.
                                root.visibility = View.GONE
                                SPStaticUtils.put("isRating", true)
                            }
                        })
                        // 重复播放
                        lottie.repeatCount = ValueAnimator.INFINITE
                        // Loads the animation from assets; with the infinite repeat count set
                        // above it loops until the view goes away.
                        lottie.setAnimation("rating.json")
                        lottie.playAnimation()
                        root
                    },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp)
                            .align(Alignment.CenterHorizontally),
                        update = {

                        })
                }

            } else {
                // Same rating card as the other branch, placed before the ad slot here.
                if (!SPStaticUtils.getBoolean("isRating", false)) {
                    AndroidView({
                        val root = LayoutInflater.from(it).inflate(R.layout.rating, null)
                        val lottie = root.findViewById<LottieAnimationView>(R.id.lottie)
                        val rating = root.findViewById<RatingView>(R.id.ratingView)
                        rating.setOnRatingChangeListener(object : RatingView.OnRatingChangeListener {
                            override fun onRatingChange(stars: Float) {
                                if (stars <= 3) {
                                    DialogUtil.sendEmail(it, "feedback@app.example")
                                } else {
                                    DialogUtil.showRateDialog(it as Activity)
                                }
                                root.visibility = View.GONE
                                SPStaticUtils.put("isRating", true)
                            }
                        })
                        // 重复播放
                        lottie.repeatCount = ValueAnimator.INFINITE
                        lottie.setAnimation("rating.json")
                        lottie.playAnimation()
                        root
                    },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp)
                            .align(Alignment.CenterHorizontally))
                }
                // Same ad container as the other branch, observing status in the same way, only
                // placed after the rating card.
                AndroidView(factory = {
                    FrameLayout(it).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                        status.observe(this@ReportActivity) {
                            if (it == 1) {
                                LogUtils.i("1231231233")
                                appScope().launch {
                                    AdFactory.showAd("nav", "report", activity, this@apply)
                                }
                            }
                            if (it == 2) {
                                this@apply.removeAllViews()
                            }
                        }

                    }
                },
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth(0.9f)
                        .align(Alignment.CenterHorizontally),
                    update = {

                    })
            }
        }
    }

    /**
     * When "reportBackAd" is true, leaving is deferred to an interstitial ad; otherwise the screen
     * closes at once.
     */
    override fun onBackPressed() {
        if (SPStaticUtils.getBoolean("reportBackAd", false)) {
            lifecycleScope.launch {
                // The real back action runs only inside this callback, so the activity stays open
                // until AdFactory invokes it.
                AdFactory.showAd("int", "finish", this@ReportActivity){
                    super.onBackPressed()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sets up edge-to-edge drawing and the Compose content; the connection state is read during
     * composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records a "reportshow" analytics event each time the activity is created.
        FirebaseAnalytics.getInstance(appContext()).logEvent("reportshow",null)
        // Transparent status bar plus decor not fitting system windows lets the background image
        // draw behind the bars.
        BarUtils.transparentStatusBar(this)
        WindowCompat.setDecorFitsSystemWindows(window,false)
        setContent {
            M149Theme {
                // A missing vpnHelper counts as not connected, which shows the fail image and the
                // "Connect Report" title.
                val isSuccess = App.vpnHelper?.isConnected()?:false
                // Dark fill behind the full-screen background image, which FillBounds stretches to
                // the whole area regardless of aspect ratio.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF19213B)
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.pic_app_bg),
                        contentDescription = "",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                    // Surface stacks its children, so the report content is drawn on top of the
                    // background image.
                    ReportView(this, isSuccess)
                }
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // postValue hands the value to the main thread later; if 1 and 2 are both posted before
        // dispatch, observers see only the last.
        status.postValue(2)
    }

    override fun onResume() {
        super.onResume()
        // Posted on every resume, so returning to the screen requests a fresh ad into the cleared
        // container.
        status.postValue(1)
    }

}
