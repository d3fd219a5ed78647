// Stand-in for the adapter helper library (com.chad.library.adapter.base, v3 API): only the members the app calls.
package com.chad.library.adapter.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class BaseQuickAdapter<T, VH : BaseViewHolder>(private val layoutResId: Int) :
    RecyclerView.Adapter<VH>() {

    /** The very list given to submitList (no copy): callers mutate it and notify. */
    var data: List<T> = emptyList()

    /** Context of the RecyclerView this adapter is attached to. */
    lateinit var context: Context
        private set

    private var onItemClick: ((adapter: BaseQuickAdapter<*, *>, view: View, position: Int) -> Unit)? = null

    fun submitList(list: List<T>) {
        data = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (adapter: BaseQuickAdapter<*, *>, view: View, position: Int) -> Unit) {
        onItemClick = listener
    }

    protected abstract fun convert(holder: VH, item: T)

    /** Builds the holder of a row; the multi-type adapter picks the layout per view type. */
    @Suppress("UNCHECKED_CAST")
    protected open fun createHolder(parent: ViewGroup, viewType: Int): VH =
        BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) as VH

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        context = recyclerView.context
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val holder = createHolder(parent, viewType)
        holder.itemView.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick?.invoke(this, v, position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        convert(holder, data[position])
    }
}
