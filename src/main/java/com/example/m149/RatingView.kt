/*
 * A row of five star TextViews built in code. Tapping one colours it and all stars before it and
 * passes its position, as a float, to the one listener.
 */
package com.example.m149

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** Five stars; tapping the n-th sets the rating to n and tells the listener. */
class RatingView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnRatingChangeListener {
        fun onRatingChange(stars: Float)
    }

    private var listener: OnRatingChangeListener? = null

    init {
        for (i in 1..5) {
            addView(TextView(context).apply {
                text = "★"
                textSize = 32f
                setTextColor(Color.GRAY)
                setPadding(8, 0, 8, 0)
                setOnClickListener {
                    // Tapping the third star (i = 3) turns children 0 to 2 yellow and the others
                    // grey; every child is cast to TextView, so the row must hold only the stars.
                    for (j in 0 until childCount) (getChildAt(j) as TextView).setTextColor(if (j < i) Color.YELLOW else Color.GRAY)
                    listener?.onRatingChange(i.toFloat())
                }
            })
        }
    }

    /**
     * A later call replaces the listener; with none set, taps still colour the stars.
     */
    fun setOnRatingChangeListener(listener: OnRatingChangeListener) {
        this.listener = listener
    }
}
