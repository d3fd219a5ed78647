/*
 * Drives the main screen of a VPN client. It binds the settings menu and mirrors MainViewModel's
 * vpnState, requesting and server LiveData into the layout binding. Connect toggles, mode
 * selections and EventBus VpnConnectedEvent messages are forwarded to viewModel.switchMode.
 * Connection outcomes reported through MainView show a "finish" interstitial before opening
 * NewReportActivity. While started, the activity is registered on the default EventBus and polls
 * AdFactory until a home-area ad can be shown; onStop undoes the registration and calls switchMode
 * with false.
 */
package com.example.m149.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.example.m149.App
import com.example.m149.MainView
import com.example.m149.MainViewModel
import com.example.ad.AdFactory
import com.example.m149.adapter.SettingAdapter
import com.example.m149.appContext
import com.example.m149.base.BaseActivity
import com.example.m149.bean.SettingBean
import com.example.m149.databinding.ActivityMainBinding
import com.example.m149.util.DialogUtil
import com.rentenix.proxy.R
import com.rentenix.vpncore.base.VPN
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import np.dcc.protect.EntryPoint
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.VpnConnectedEvent

class NewMainActivity : BaseActivity<ActivityMainBinding>(), MainView {

    companion object { init { EntryPoint.stub(20) } }

    /**
     * Holds the ad-polling coroutine from the latest onStart so onDestroy can cancel it.
     */
    private var job: Job? = null

    private val viewModel: MainViewModel by viewModels()

    private val adapter by lazy { SettingAdapter() }

    /**
     * Menu entries in display order; bindClick's click handler dispatches by position, so the list
     * and that handler must change together.
     */
    private val data by lazy {
        listOf(
            SettingBean(R.drawable.ic_i_rateus, "Rate us"),
            SettingBean(R.drawable.ic_i_share, "Share to Friends"),
            SettingBean(R.drawable.ic_i_feed, "Feedback"),
            SettingBean(R.drawable.ic_i_privacy, "Privacy Policy")
        )
    }

    /**
     * Shows the "int" ad at the "finish" place, then opens NewReportActivity from the application
     * context, which is why FLAG_ACTIVITY_NEW_TASK is added; onConnectionError does exactly the
     * same.
     */
    override fun onConnectionReady() {
        lifecycleScope.launch {
            AdFactory.showAd("int", "finish", this@NewMainActivity) {
                appContext().startActivity(Intent(appContext(), NewReportActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    override fun onConnectionError() {
        lifecycleScope.launch {
            AdFactory.showAd("int", "finish", this@NewMainActivity) {
                appContext().startActivity(Intent(appContext(), NewReportActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    override fun initData() {
        // Connect failure and not-connected share the disconnected look, CONNECTED does not swap
        // the image here but hands off to stateAction, and any other state leaves the views
        // untouched.
        viewModel.vpnState.observe(this) { state ->
            mBinding.state = state
            when (state) {
                VPN.VPNState.CONNECT_FAIL, VPN.VPNState.NOT_CONNECTED -> {
                    mBinding.main.lottie.setImageResource(R.drawable.pic_disconnected)
                    mBinding.main.netcheck.visibility = View.GONE
                    mBinding.main.connectedBg.visibility = View.GONE
                }
                VPN.VPNState.CONNECTING -> {
                    mBinding.main.lottie.setImageResource(R.drawable.pic_connecting)
                    mBinding.main.netcheck.visibility = View.GONE
                    mBinding.main.connectedBg.visibility = View.GONE
                }
                VPN.VPNState.CONNECTED -> stateAction()
                else -> {}
            }
        }
        viewModel.requesting.observe(this) { mBinding.requesting = it }
        viewModel.server.observe(this) { mBinding.server = it }
    }

    override fun initView(savedInstanceState: Bundle?) {
        bindClick()
        lifecycleScope.launch {
            viewModel.refresh(this@NewMainActivity, isInitial = false)
        }
    }

    private fun bindClick() {
        mBinding.menuList.adapter = adapter
        adapter.submitList(data)
        // Position 0 rates, 1 shares a market link to this package, 2 opens an email to the
        // feedback address, 3 opens PrivacyActivity, matching the order of data.
        adapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> DialogUtil.showRateDialog(this)
                1 -> startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "market://details?id=$packageName"), "Share"))
                2 -> DialogUtil.sendEmail(this, "feedback@mail.example")
                3 -> startActivity(Intent(this, PrivacyActivity::class.java))
            }
        }
        mBinding.serverRow.setOnClickListener { startActivity(Intent(this, NewVpsActivity::class.java)) }
        mBinding.main.netcheck.setOnClickListener { startActivity(Intent(this, SecurityActivity::class.java)) }
        // Toggles the connection by passing true when vpnState currently reads CONNECTED and false
        // for any other state or a null value.
        mBinding.main.lottie.setOnClickListener {
            lifecycleScope.launch {
                viewModel.switchMode(this@NewMainActivity, viewModel.vpnState.value == VPN.VPNState.CONNECTED)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun selectMode(mode: Int) {
        lifecycleScope.launch {
            // The try surrounds reading App.vpnHelper and its isConnected check; the switchMode
            // calls run in child coroutines launched from here.
            try {
                val conn = App.vpnHelper
                if (conn != null && conn.isConnected()) {
                    launch {
                        viewModel.switchMode(this@NewMainActivity, isInitial = false, selectMode = mode)
                        // When App.vpnHelper reports connected, switchMode runs twice,
                        // one second apart. Otherwise it runs once.
                        withContext(Dispatchers.Main) { delay(1000) }
                        viewModel.switchMode(this@NewMainActivity, isInitial = false, selectMode = mode)
                    }
                } else {
                    launch {
                        viewModel.switchMode(this@NewMainActivity, isInitial = false, selectMode = mode)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Waits up to ten seconds for the finish and report ads before showing the connected state.
    private fun stateAction() {
        lifecycleScope.launch {
            // Each pass checks readiness, then sleeps a second. When both ads are ready, count
            // becomes 0, the decrement makes it -1 and the loop ends after that pass's delay. For
            // example, readiness on the third check gives about three seconds, and no readiness
            // gives ten passes.
            var count = 10
            while (count > 0) {
                val finishReady = AdFactory.getTasks().any { it.place == "finish" && it.isAdReady() }
                if (finishReady) {
                    val reportReady = AdFactory.getTasks().any { it.place == "report" && it.isAdReady() }
                    if (reportReady) count = 0
                }
                count--
                delay(1000)
            }
            // The connected artwork, background and netcheck entry appear only once the wait above
            // is over.
            mBinding.main.lottie.setImageResource(R.drawable.pic_connected)
            mBinding.main.connectedBg.visibility = View.VISIBLE
            mBinding.main.netcheck.visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ad poll if it is still running.
        job?.cancel()
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the coroutines below are launched
     * from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VpnConnectedEvent) {
        val conn = App.vpnHelper
        if (conn != null && conn.isConnected()) {
            lifecycleScope.launch {
                viewModel.switchMode(this@NewMainActivity)
                // Same rule as selectMode: two switchMode calls a second apart while
                // App.vpnHelper reports connected, one call otherwise.
                withContext(Dispatchers.Main) { delay(1000) }
                viewModel.switchMode(this@NewMainActivity)
            }
        } else {
            lifecycleScope.launch {
                viewModel.switchMode(this@NewMainActivity)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Pairs with the unregister in onStop, so onEvent is called only while the activity is
        // started.
        EventBus.getDefault().register(this)
        // Polls while in front until a home banner or native ad is ready, then shows it.
        job = lifecycleScope.launch {
            AdFactory.refreshTasks(this@NewMainActivity)
            // Suspends until hasFocusState first emits true, then waits 500 ms before the first
            // check.
            hasFocusState.first { it }
            delay(500)
            // Checks every 1.5 seconds. Leaving the front ends the coroutine through return@launch
            // and skips the final log, while a shown ad exits through break.
            while (true) {
                if (!isFront()) {
                    Log.d("debugLog", "停止")
                    return@launch
                }
                Log.d("debugLog", "检测中")
                var readyWaiting = AdFactory.getTasks().any { it.place == "home" && it.isAdReady() }
                // A ready ad at the "home" place counts; failing that, any ready ad of type "nav"
                // or "ban" counts, whatever its place.
                if (!readyWaiting) readyWaiting = AdFactory.getTasks().any { (it.type == "nav" || it.type == "ban") && it.isAdReady() }
                if (readyWaiting && isFront()) {
                    // Shows a "ban" ad for "home" inside adContainer; the poll stops after this
                    // single show.
                    AdFactory.showAd("ban", "home", this@NewMainActivity, mBinding.main.adContainer, 0, false)
                    break
                }
                delay(1500)
            }
            Log.d("debugLog", "展示")
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        // Calls switchMode with false in the second argument, the same slot that the lottie click
        // fills with its is-connected check.
        lifecycleScope.launch {
            viewModel.switchMode(this@NewMainActivity, false)
        }
    }
}
