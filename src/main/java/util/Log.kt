/*
 * Writes a debug line under the "VpnCore" tag.
 */
package util

import android.util.Log

fun log(msg: String) {
    Log.d("VpnCore", msg)
}
