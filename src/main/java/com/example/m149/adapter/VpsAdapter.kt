/*
 * Shows server groups as expandable rows, each with a nested VpsChildAdapter over that group's
 * FreeServer entries. A bind fills the name, a colour-coded ping label, the flag and a marker
 * showing whether any child is chosen. A tap on a child resets ischeck in every group, marks the
 * tapped server, refreshes both lists, stores it in the shared VpnUtil.selectedServer, posts
 * VpnConnectedEvent and finishes the hosting Activity.
 */
package com.example.m149.adapter

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.m149.bean.FreeServer
import com.example.m149.bean.GroupBean
import com.example.m149.util.VpnUtil
import com.rentenix.proxy.R
import org.greenrobot.eventbus.EventBus
import unnamed.VpnConnectedEvent

class VpsAdapter : BaseQuickAdapter<GroupBean, BaseViewHolder>(R.layout.item_vps) {
    override fun convert(holder: BaseViewHolder, item: GroupBean) {
        val recycleView = holder.getView<RecyclerView>(R.id.recycle)
        // A fresh child adapter and listener are made on every bind, so a recycled row never keeps
        // the previous group's servers.
        val adapter = VpsChildAdapter()
        adapter.submitList(item.childs)
        Log.d("dwd", "${item.childs.size}")
        recycleView.adapter = adapter
        // ischoose only decides whether the nested list is expanded and is separate from the
        // per-server ischeck flags.
        if (item.ischoose) {
            recycleView.visibility = View.VISIBLE
        } else {
            recycleView.visibility = View.GONE
        }
        holder.setText(com.goodl.aes.R.id.title, item.groupName)

        holder.setText(R.id.sign, "Time delay：${item.ping}ms")
        // Three bands, each upper bound inclusive: 250 ms gets the first colour, 251 and 600 ms
        // the second, 601 ms the third.
        holder.setTextColor(
            R.id.sign, Color.parseColor(
                if (item.ping <= 250){
                    "#2AFFDD"
                }
                else if (item.ping > 250 && item.ping <= 600) {
                    "#FFD92A"
                } else {
                    "#FF5353"
                }
            )
        )
        // scountry must match a file under assets/country; use closes the stream once the bitmap
        // is decoded.
        context.assets.open("country/${item.scountry}.webp").use {
            val bitmap = BitmapFactory.decodeStream(it)
            holder.setImageBitmap(R.id.flag, bitmap)
        }
        val imageView10 = holder.getView<ImageView>(R.id.imageView10)
        var ischoosed = false
        item.childs.forEach {
            if (it.ischeck) {
                ischoosed = true

                return@forEach
            }
        }
        imageView10.isSelected = ischoosed
        // Selecting a server clears all previous choices, publishes it and closes the screen
        adapter.setOnItemClickListener { ada, _, i ->
            data.forEach {
                it.childs.forEach {
                    it.ischeck = false
                }
            }
            (ada.data[i] as FreeServer).ischeck = true
            notifyDataSetChanged()
            ada.notifyDataSetChanged()
            // Set at once, so the event below already sees the new server.
            VpnUtil.selectedServer.value = ada.data[i] as FreeServer
            EventBus.getDefault().post(VpnConnectedEvent())
            (context as Activity).finish()
        }
    }

}
