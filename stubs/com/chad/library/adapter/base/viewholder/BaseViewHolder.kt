// Stand-in for the adapter helper library (com.chad.library.adapter.base, v3 API): only the members the app calls.
package com.chad.library.adapter.base.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun <T : View> getView(id: Int): T = itemView.findViewById(id)

    /**
     * Returns Unit; the library's setters return the holder for chaining.
     */
    fun setText(id: Int, value: CharSequence?) {
        getView<TextView>(id).text = value
    }

    fun setTextColor(id: Int, color: Int) {
        getView<TextView>(id).setTextColor(color)
    }

    fun setImageBitmap(id: Int, bitmap: Bitmap?) {
        getView<ImageView>(id).setImageBitmap(bitmap)
    }

    fun setImageResource(id: Int, resId: Int) {
        getView<ImageView>(id).setImageResource(resId)
    }
}
