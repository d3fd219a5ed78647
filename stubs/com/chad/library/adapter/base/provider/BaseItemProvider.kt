// Stand-in for the adapter helper library (com.chad.library.adapter.base, v3 API): only the members the app calls.
package com.chad.library.adapter.base.provider

import android.content.Context
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** Creates and binds the rows of one view type inside a BaseProviderMultiAdapter. */
abstract class BaseItemProvider<T> {

    internal var owner: BaseProviderMultiAdapter<T>? = null

    abstract val itemViewType: Int

    abstract val layoutId: Int

    abstract fun convert(helper: BaseViewHolder, item: T)

    open fun onViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {}

    /** Context of the adapter's RecyclerView. */
    val context: Context
        get() = owner!!.context

    fun getAdapter(): BaseProviderMultiAdapter<T>? = owner
}
