/*
 * Reads and writes strings in the private preferences file "m149".
 */
package com.example.m149.util

import android.content.Context

object SpUtils {
    private fun prefs(context: Context) = context.getSharedPreferences("m149", Context.MODE_PRIVATE)

    /**
     * apply writes to disk in the background; a null value removes the key.
     */
    fun putString(context: Context, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)
}
