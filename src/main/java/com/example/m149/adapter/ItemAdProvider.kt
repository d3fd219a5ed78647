/*
 * Renders the ad rows of the report list for view type 1. Each bind launches a coroutine that
 * passes this row's ad container, the hosting Activity and fixed placement keys to
 * AdFactory.showAd.
 */
package com.example.m149.adapter

import android.app.Activity
import android.view.ViewGroup
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.ad.AdFactory
import com.example.m149.bean.GroupBean
import com.rentenix.proxy.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ItemAdProvider : BaseItemProvider<GroupBean>() {

    private val itemType: Int = 1

    override val itemViewType: Int
        get() = itemType

    override val layoutId: Int = R.layout.item_ad

    override fun onViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onViewHolderCreated(viewHolder, viewType)
    }

    override fun convert(helper: BaseViewHolder, item: GroupBean) {
        // Loads the native ad into this row's container
        GlobalScope.launch {
            val container = helper.getView<ViewGroup>(R.id.ad_container)
            // The adapter's context must be an Activity for this cast. Every bind, including the
            // rebind of a recycled row, asks for an ad again.
            AdFactory.showAd("nav", "report", context as Activity, container)
        }
    }
}
