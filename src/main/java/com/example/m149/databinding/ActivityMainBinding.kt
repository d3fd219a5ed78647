/*
 * Binds activity_main by looking up each view once when it is built. The state, requesting and
 * server properties work like layout variables: each setter stores the value and updates the views
 * at once, so the screen must set them each time the data changes.
 */
package com.example.m149.databinding

// Hand-written view binding for activity_main; state, requesting and server show the layout variables.

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.m149.bean.FreeServer
import com.example.m149.loadBitmap
import com.rentenix.proxy.R
import com.rentenix.vpncore.base.VPN

class ActivityMainBinding private constructor(val root: View) {
    val menuList: RecyclerView = root.findViewById(R.id.menuList)
    val serverRow: View = root.findViewById(R.id.serverRow)
    val serverFlag: ImageView = root.findViewById(R.id.serverFlag)
    val serverName: TextView = root.findViewById(R.id.serverName)
    val stateText: TextView = root.findViewById(R.id.stateText)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    /**
     * Lookups for the included layout start at its own root, the view with id main.
     */
    val main: LayoutMainBinding = LayoutMainBinding(root.findViewById(R.id.main))

    var state: VPN.VPNState? = null
        set(value) {
            field = value
            // NOT_CONNECTED and null both show "Disconnected".
            stateText.text = when (value) {
                VPN.VPNState.CONNECTED -> "Connected"
                VPN.VPNState.CONNECTING -> "Connecting"
                VPN.VPNState.DISCONNECTING -> "Disconnecting"
                VPN.VPNState.CONNECT_FAIL -> "Connection failed"
                else -> "Disconnected"
            }
        }

    var requesting: Boolean? = null
        set(value) {
            field = value
            // Only true shows the progress bar; false and null hide it and take away its space.
            progress.visibility = if (value == true) View.VISIBLE else View.GONE
        }

    var server: FreeServer? = null
        set(value) {
            field = value
            serverName.text = value?.servername ?: "No server"
            // For a server with country_short "US" the flag is read from assets/country/US.webp; a
            // missing file or a null server clears the image.
            serverFlag.setImageBitmap(value?.let { loadBitmap(root.context, "country/${it.country_short}.webp") })
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
