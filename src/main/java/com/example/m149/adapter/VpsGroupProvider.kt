/*
 * Renders view type 0 of BaseReportAdapter, a server group row with name, ping label, flag and an
 * expandable nested list of its servers. Binding follows VpsAdapter, but the clear-and-refresh on
 * a tap reaches the other groups through getAdapter(). The click writes the chosen FreeServer into
 * the shared VpnUtil.selectedServer, posts VpnConnectedEvent and finishes the hosting Activity, so
 * the screen closes after one pick.
 */
package com.example.m149.adapter

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.m149.bean.FreeServer
import com.example.m149.bean.GroupBean
import com.example.m149.util.VpnUtil
import com.rentenix.proxy.R
import org.greenrobot.eventbus.EventBus
import unnamed.VpnConnectedEvent

class VpsGroupProvider : BaseItemProvider<GroupBean>() {
    private var itemType: Int = 0

    override val itemViewType: Int
        get() = itemType

    override val layoutId: Int = R.layout.item_vps

    override fun convert(helper: BaseViewHolder, item: GroupBean) {
        val recycleView = helper.getView<RecyclerView>(R.id.recycle)
        // A new child adapter per bind keeps a recycled row from showing another group's servers.
        val adapter = VpsChildAdapter()
        adapter.submitList(item.childs)
        Log.d("dwd", "${item.childs.size}")
        recycleView.adapter = adapter
        if (item.ischoose) {
            recycleView.visibility = View.VISIBLE
        } else {
            recycleView.visibility = View.GONE
        }
        helper.setText(com.goodl.aes.R.id.title, item.groupName)
        helper.setText(R.id.sign, "Time delay：${item.ping}ms")
        helper.setTextColor(
            R.id.sign,
            Color.parseColor(
                when {
                    // Worked: ping 250 gives the first colour, 251 and 600 the second, and 601 the
                    // third.
                    item.ping <= 250 -> "#2AFFDD"
                    item.ping > 250 && item.ping <= 600 -> "#FFD92A"
                    else -> "#FF5353"
                }
            )
        )

        // The asset path comes straight from scountry, so each group needs a matching
        // country/<scountry>.webp file.
        context.assets.open("country/${item.scountry}.webp").use {
            val bitmap = BitmapFactory.decodeStream(it)
            helper.setImageBitmap(R.id.flag, bitmap)
        }
        val imageView10 = helper.getView<ImageView>(R.id.imageView10)
        var ischoosed = false
        // The group marker turns on when at least one server is checked; return@forEach only ends
        // that one lambda call, not the loop.
        item.childs.forEach {
            if (it.ischeck) {
                ischoosed = true

                return@forEach
            }
        }
        imageView10.isSelected = ischoosed
        // A server tap clears every group's choices, marks it, publishes it and closes the screen
        adapter.setOnItemClickListener { ada, _, i ->
            getAdapter()?.data?.forEach {
                it.childs.forEach {
                    it.ischeck = false
                }
            }
            (ada.data[i] as FreeServer).ischeck = true
            getAdapter()?.notifyDataSetChanged()
            ada.notifyDataSetChanged()
            // Set at once, so the event below already sees the new server.
            VpnUtil.selectedServer.value = ada.data[i] as FreeServer
            EventBus.getDefault().post(VpnConnectedEvent())
            (context as Activity).finish()
        }
    }
}
