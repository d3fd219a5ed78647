/*
 * Exercises the report screens, the rating panel and the Wi-Fi check through AndroidHost. connect
 * starts the app with rating reset, waits up to 15 s for main and taps connect. network fakes the
 * active network and Wi-Fi info. The After step disconnects, because the VPN service and
 * App.vpnHelper outlive a single test.
 */
package com.rentenix.proxy

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.example.m149.App
import com.example.m149.activity.NewMainActivity
import com.example.m149.activity.NewReportActivity
import com.example.m149.activity.NewStartActivity
import com.example.m149.activity.ReportActivity
import com.example.m149.activity.SecurityReportActivity
import com.example.m149.activity.WifiFailActivity
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import standin.ApiServerStandIn

/** J8–J11: the report screens (views and Compose), the rating panel and the Wi-Fi check. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val host = AndroidHost()

    /** Launches the app into main and taps connect; the report comes up. */
    private fun connect() {
        ApiServerStandIn.start()
        SPStaticUtils.put("isFirst", false)
        SPStaticUtils.put("isRating", false)
        host.launch(NewStartActivity::class.java)
        // Each loop waits 500 ms while main is not yet on top, up to 30 times.
        repeat(30) { if (host.top !is NewMainActivity) host.settle(500) }
        host.click(R.id.lottie).settle(6000)
    }

    /** The device is on Wi-Fi "HomeNet" with address [ip], or on mobile data. */
    private fun network(wifi: Boolean, ip: InetAddress = InetAddress.getLoopbackAddress()) {
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true))
        val wm = shadowOf(host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        wm.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HomeNet"); shadowOf(it).setFrequency(5180) })
        wm.setDhcpInfo(DhcpInfo().apply { ipAddress = ip.address.foldIndexed(0) { i, n, b -> n or ((b.toInt() and 0xFF) shl (8 * i)) } })
    }

    @After
    fun disconnect() {
        App.vpnHelper?.disconnect()
        host.settle(1000)
    }

    @Test
    fun reportAfterConnectAndRating() {
        connect()
        assertTrue(host.top is NewReportActivity)
        assertTrue(host.texts().containsAll(listOf("Connect Success", "IP：US  New York")))
        val up = App.uploadTraffic.value!!
        assertTrue(up > 0)
        // The speed text shows the same byte count formatted by byte2FitMemorySize with one
        // decimal.
        assertEquals(ConvertUtils.byte2FitMemorySize(up, 1), host.top.findViewById<TextView>(R.id.up).text)
        assertEquals(ConvertUtils.byte2FitMemorySize(App.downloadTraffic.value!!, 1), host.top.findViewById<TextView>(R.id.down).text)
        // The second star, like any rating of 3 or less, opens a mail intent and hides the panel.
        host.top.findViewById<ViewGroup>(R.id.ratingView).getChildAt(1).performClick()
        host.settle(500)
        assertEquals(Intent.ACTION_SENDTO, host.external.last().action)
        assertEquals("mailto", host.external.last().data!!.scheme)
        assertEquals(View.GONE, host.top.findViewById<View>(R.id.rootrating).visibility)
        host.launch(NewReportActivity::class.java)
        // Once the app has been rated, a new report screen keeps the panel hidden.
        assertEquals(View.GONE, host.top.findViewById<View>(R.id.rootrating).visibility)
    }

    @Test
    fun ratingThreshold() {
        ApiServerStandIn.start()
        for (star in 3..4) {
            SPStaticUtils.put("isRating", false)
            host.external.clear()
            host.launch(NewReportActivity::class.java)
            host.top.findViewById<ViewGroup>(R.id.ratingView).getChildAt(star - 1).performClick()
            host.settle(500)
            // 3 stars opens one external mail intent; 4 stars shows the store prompt instead.
            assertEquals(star <= 3, host.external.size == 1)
            assertEquals(star > 3, "Enjoying the app? Rate us in the store." in host.texts())
        }
    }

    @Test
    fun composeReport() {
        connect()
        host.launch(ReportActivity::class.java).settle(2000)
        val t = host.texts()
        assertTrue(t.toString(), t.containsAll(listOf("Connect Success", "IP：US  New York", "Rate us", "Ad: native unit-nav-1")))
    }

    @Test
    fun wifiCheck() {
        connect()
        // Use the first interface that has a MAC address and an IPv4 address, so the expected
        // values match what the device reports; loopback is used if there is none.
        val nic = NetworkInterface.getNetworkInterfaces().toList()
            .firstOrNull { it.hardwareAddress?.isNotEmpty() == true && it.inetAddresses.toList().any { a -> a is Inet4Address } }
        val ip = nic?.inetAddresses?.toList()?.first { it is Inet4Address } ?: InetAddress.getLoopbackAddress()
        val mac = nic?.hardwareAddress?.joinToString(":") { "%02X".format(it) } ?: "null"
        // Counts the server bodies that name the "int" type; each network check should add one.
        fun ints() = ApiServerStandIn.bodies.count { "\"type\":\"int\"" in it }
        network(wifi = false)
        var before = ints()
        host.click(R.id.netcheck).settle(2000)
        // On mobile data the check leads to the Wi-Fi failure screen.
        assertTrue(host.describe(), host.top is WifiFailActivity)
        assertEquals(before + 1, ints())
        assertTrue("Ad: native unit-nav-1" in host.texts())
        host.back()
        network(wifi = true, ip = ip)
        before = ints()
        host.click(R.id.netcheck).settle(2000)
        // On Wi-Fi the check leads to the security report, which shows the address, SSID, MAC,
        // frequency and a native ad.
        assertTrue(host.describe(), host.top is SecurityReportActivity)
        assertEquals(before + 1, ints())
        val t = host.texts()
        assertTrue(t.toString(), t.containsAll(listOf(ip.hostAddress, "HomeNet", mac, "5180", "Ad: native unit-nav-1")))
    }

    @Test
    fun macAndSsidRules() {
        ApiServerStandIn.start()
        network(wifi = true)
        val a = host.launch(SecurityReportActivity::class.java).top as SecurityReportActivity
        // The byte -1 is printed as the unsigned value FF, in uppercase two-digit hex.
        assertEquals("0A:FF", a.formatMacAddress(byteArrayOf(0x0A, -1)))
        val wm = shadowOf(host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        // A quoted SSID is shown without its quotes; an unquoted or empty quoted value shows
        // nothing.
        for ((ssid, shown) in listOf("\"HomeNet\"" to "HomeNet", "HomeNet" to "", "\"\"" to "")) {
            wm.setConnectionInfo(object : WifiInfo() { override fun getSSID() = ssid })
            assertEquals(shown, a.getWifiSsid())
        }
    }
}
