/*
 * Shows the shared server groups, the selected server's flag and name, and lets the user reload
 * the server list from the network. The adapter and `groups` both point at `App.groups`, so
 * `refresh` changes that list in place and then notifies the adapter instead of submitting a new
 * list. `App.loadingState` acts as a gate: `refresh` runs only while it is true, sets it to false,
 * and sets it back to true when the request fails or the background work ends. Tapping the
 * selected-server row marks the matching child, posts a `VpnConnectedEvent` and closes the screen.
 */
package com.example.m149.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.example.m149.App
import com.example.ad.AdFactory
import com.example.m149.adapter.BaseReportAdapter
import com.example.m149.appContext
import com.example.m149.base.BaseActivity
import com.example.m149.bean.FreeServer
import com.example.m149.bean.GroupBean
import com.example.m149.databinding.ActivityVpsBinding
import com.example.m149.net.ApiService
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.request
import com.example.m149.util.DialogUtil
import com.example.m149.util.SpUtils
import com.example.m149.util.VpnUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.VpnConnectedEvent
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class NewVpsActivity : BaseActivity<ActivityVpsBinding>() {

    val adapter by lazy { BaseReportAdapter() }
    /**
     * This is the same list object as `App.groups`, not a copy, so changes here are seen
     * everywhere `App.groups` is read.
     */
    private val groups = App.groups

    override fun initData() {

    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        // An empty list stays empty. For example, three groups with no itemtype 1 entry become
        // four, with the new entry at index 1. With a single group, index 1 equals the size, so
        // the entry is appended.
        if (groups.isNotEmpty()) {
            // Insert an itemtype 1 entry at position 1 when the list has none
            val hasTypeOneItem = groups.any { it.itemtype == 1 }
            if (hasTypeOneItem.not()) groups.add(1, GroupBean("", "", SnapshotStateList(), itemtype = 1))
        }
        adapter.submitList(groups)
        mBinding.loading.hide()
        mBinding.recycle.setAdapter(adapter)

        VpnUtil.selectedServer.observe(this) { item ->
            // With no server chosen there is no flag to show.
            if (item != null) assets.open("country/${item.country_short}.webp").use {
                mBinding.flag.setImageBitmap(BitmapFactory.decodeStream(it))
            }
            mBinding.title.setText(item?.servername)
            // This compares against the LiveData's value at the moment the observer runs. When
            // both names are null the comparison is true, so the check is selected.
            mBinding.check.isSelected = item?.servername==VpnUtil.selectedServer.value?.servername

        }
        bindListener()
        mBinding.imageView6.setOnClickListener { onBackPressed() }
    }

    private fun bindListener() {
        mBinding.constraintLayout6.setOnClickListener { syncSelectedServer() }

        // This clears `ischoose` on every entry and sets it only on the tapped one, so at most one
        // group is chosen. The full notify then redraws every row.
        adapter.setOnItemClickListener { adapter, _, position ->
            adapter.data.forEach { (it as GroupBean).ischoose = false }
            (adapter.data[position] as GroupBean).ischoose = true
            adapter.notifyDataSetChanged()
        }
        mBinding.refresh.setOnClickListener {
            // While connected, the user must confirm first. Confirming disconnects, waits, then
            // refreshes, and cancelling only closes the dialog. When not connected, the list
            // refreshes at once.
            if (App.vpnHelper != null && App.vpnHelper?.isConnected() == true) {
                DialogUtil.createDialog(
                    this,
                    "Refreshing the list will disconnect\n the VPN.",
                    "Refresh",
                    cancelText = "Cancel",
                    onConfirm = { dialog ->
                        dialog.dismiss()
                        lifecycleScope.launch {
                            App.vpnHelper?.disconnect()
                            // give the VPN time to shut down before reloading
                            delay(2000)
                            refresh(this@NewVpsActivity)
                        }
                    },
                    onCancel = { dialog ->
                        dialog.dismiss()
                    }
                ).show()
            }else{
                refresh(this)

            }
        }
    }

    private fun syncSelectedServer() {
        // Every child in every group is unchecked first. Then only the child whose group name and
        // server name both match the selected server is checked. If none matches, nothing stays
        // checked.
        groups.forEach { it.childs.forEach { it.ischeck = false } }
        adapter.data.find { it.groupName == VpnUtil.selectedServer.value?.groupname }?.childs?.find { it.servername == VpnUtil.selectedServer.value?.servername }?.ischeck = true
        adapter.notifyDataSetChanged()
        // Reposting the unchanged value makes the LiveData's observers run again with the same
        // server.
        VpnUtil.selectedServer.postValue(VpnUtil.selectedServer.value)

        EventBus.getDefault().post(VpnConnectedEvent())
        finish()
    }

    private fun refresh(activity:Activity) {
        // While a load is running the flag is false, so a second tap only shows a toast instead of
        // starting another request.
        if (App.loadingState.value == true) {
            mBinding.loading.show()
            App.loadingState.value = false
            lifecycleScope.launch {
                try {
                    request(RetrofitUtils.retrofit.create(ApiService::class.java).getVps(), { vpsbean, _, s ->
                        if (s) {
                            launch(Dispatchers.IO) {
                                // The `finally` block restores the gate even when saving or
                                // parsing throws, so a failed parse does not block later
                                // refreshes.
                                try {
                                    SpUtils.putString(appContext(), "vps", GsonUtils.toJson(vpsbean.data?.freeServer))
                                    // The server list is written as JSON, then read back from the
                                    // same "vps" key and parsed. The groups are therefore built
                                    // from the stored string rather than from `vpsbean` directly.
                                    val servers = GsonUtils.fromJson<ArrayList<FreeServer>>(SpUtils.getString(activity, "vps"), GsonUtils.getListType(FreeServer::class.java))
                                    val parsedGroups = VpnUtil.parseGroups(servers)
                                    // The adapter shows App.groups, so it is refilled and notified on the main thread.
                                    withContext(Dispatchers.Main) {
                                        App.groups.clear()
                                        App.groups.addAll(parsedGroups)
                                        adapter.notifyDataSetChanged()
                                    }
                                    // This runs back on the IO dispatcher, after `App.groups` has
                                    // been refilled on the main thread.
                                    VpnUtil.saveGroups(App.groups)


                                    // The loading indicator stays visible for four more seconds
                                    // after the list is updated, and only then hides.
                                    delay(4000)
                                    withContext(Dispatchers.Main) { mBinding.loading.hide() }
                                } catch (e: Exception) { e.printStackTrace() }
                                finally { App.loadingState.value = true }
                            }
                        }else{
                            App.loadingState.value = true
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else
            ToastUtils.showShort("Please Wait later")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The ad shows only when SPStaticUtils.getBoolean returns true for "vpsListAd", with true as the default.
        if(SPStaticUtils.getBoolean("vpsListAd",true)){
            lifecycleScope.launch {
                // The completion callback is empty, so nothing runs after the ad call returns.
                AdFactory.showAd("int", "finish",this@NewVpsActivity) {

                }
            }
        }
    }
}
