/*
 * Binds activity_vps, looking up each view by id once: the header image, the refresh button, the
 * selected-server row with its flag, title and check mark, the server list and the loading bar.
 */
package com.example.m149.databinding

// Hand-written view binding for activity_vps; flag, title and check sit in the selected-server row.

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.rentenix.proxy.R

class ActivityVpsBinding private constructor(val root: View) {
    val imageView6: ImageView = root.findViewById(R.id.imageView6)
    val refresh: TextView = root.findViewById(R.id.refresh)
    val constraintLayout6: ConstraintLayout = root.findViewById(R.id.constraintLayout6)
    val flag: ImageView = root.findViewById(R.id.flag)
    val title: TextView = root.findViewById(R.id.title)
    val check: ImageView = root.findViewById(R.id.check)
    val recycle: RecyclerView = root.findViewById(R.id.recycle)
    /**
     * ContentLoadingProgressBar only shows after a short delay and stays up for a short minimum,
     * so brief loads do not make it flicker.
     */
    val loading: ContentLoadingProgressBar = root.findViewById(R.id.loading)

    companion object {
        // @JvmStatic makes inflate static, which BaseActivity's reflective call with a null
        // receiver needs.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityVpsBinding =
            ActivityVpsBinding(inflater.inflate(R.layout.activity_vps, null, false))
    }
}
