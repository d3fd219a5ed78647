// Stand-in for the adapter helper library (com.chad.library.adapter.base, v3 API): only the members the app calls.
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.ViewGroup
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** One adapter, several row kinds: each view type is created and bound by its provider. */
abstract class BaseProviderMultiAdapter<T> : BaseQuickAdapter<T, BaseViewHolder>(0) {

    private val providers = HashMap<Int, BaseItemProvider<T>>()

    fun addItemProvider(provider: BaseItemProvider<T>) {
        provider.owner = this
        providers[provider.itemViewType] = provider
    }

    protected abstract fun getItemType(data: List<T>, position: Int): Int

    override fun getItemViewType(position: Int): Int = getItemType(data, position)

    override fun createHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val provider = providers.getValue(viewType)
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(provider.layoutId, parent, false))
        provider.onViewHolderCreated(holder, viewType)
        return holder
    }

    override fun convert(holder: BaseViewHolder, item: T) {
        providers.getValue(holder.itemViewType).convert(holder, item)
    }
}
