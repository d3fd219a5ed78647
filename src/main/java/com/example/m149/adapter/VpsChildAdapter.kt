/*
 * Binds each FreeServer of a group as a row showing its servername, with the marker's selected
 * state mirroring ischeck, so a refresh after ischeck changes redraws the marks.
 */
package com.example.m149.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.m149.bean.FreeServer
import com.rentenix.proxy.R

class VpsChildAdapter : BaseQuickAdapter<FreeServer, BaseViewHolder>(R.layout.item_vps_child) {
    override fun convert(holder: BaseViewHolder, item: FreeServer) {
        val imageView10 = holder.getView<ImageView>(R.id.imageView10)
        imageView10.isSelected = item.ischeck
        holder.setText(com.goodl.aes.R.id.title, item.servername)
    }
}
