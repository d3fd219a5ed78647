/*
 * Binds a flat settings list with one item_setting row per SettingBean, copying its title text and
 * icon resource into the row's title and left views.
 */
package com.example.m149.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.m149.bean.SettingBean
import com.rentenix.proxy.R

class SettingAdapter() :
    BaseQuickAdapter<SettingBean, BaseViewHolder>(R.layout.item_setting) {
    override fun convert(holder: BaseViewHolder, item: SettingBean) {
        holder.apply {
            setText(com.goodl.aes.R.id.title, item.title)
            setImageResource(com.goodl.aes.R.id.left, item.icon)
        }
    }

}
