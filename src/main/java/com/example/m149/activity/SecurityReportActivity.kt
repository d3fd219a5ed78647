/*
 * Fills a report with details of the current Wi‑Fi connection. The IP comes from NetworkUtils, the
 * SSID and frequency from WifiManager's connection info, and the MAC from matching that IP against
 * the device's network interfaces. A "nav" ad is then loaded into adContainer. Each helper falls
 * back to a fixed value when data is missing: "" for the SSID, 0 for the frequency and "null" for
 * the MAC.
 */
package com.example.m149.activity

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.BarUtils
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivitySecurityReportBinding
import com.rentenix.proxy.R
import java.net.NetworkInterface
import kotlinx.coroutines.launch

class SecurityReportActivity: BaseActivity<ActivitySecurityReportBinding>() {


    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        mBinding.imageView3.setOnClickListener {
            onBackPressed()
        }
        mBinding.wifiIp.setText(NetworkUtils.getIpAddressByWifi())
        mBinding.wifiName.setText(getWifiSsid())
        mBinding.mac.setText( findMacByIp( NetworkUtils.getIpAddressByWifi()))
        // WifiInfo reports frequency in MHz; the sign field shows that raw number, or 0 with no
        // connection info.
        mBinding.sign.setText(getWifiFrequency().toString())
        lifecycleScope.launch {
            AdFactory.showAd( "nav", "report",this@SecurityReportActivity,findViewById(R.id.adContainer))
        }

    }

    /**
     * Example: bytes 0x0A and -1 give "0A:FF", because %02X formats a negative Byte as its
     * unsigned value.
     */
    fun formatMacAddress(hardwareAddress: ByteArray): String {
        return hardwareAddress.joinToString(":") { b ->
            // 将字节转换为十六进制并保持两位，注意符号问题
            String.format("%02X", b)
        }
    }

    fun getWifiSsid(): String {
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo

        if (wifiInfo != null) {
            val ssid = wifiInfo.ssid
            // Only a quoted SSID is returned, without its quotes
            if (ssid.length > 2 && ssid[0] == '"' && ssid[ssid.length - 1] == '"') {
                return ssid.substring(1, ssid.length - 1)
            }
        }
        return ""
    }
    fun getWifiFrequency(): Int {
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        return wifiInfo?.frequency ?: 0
    }

    fun findMacByIp(ip: String): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (networkInterface in interfaces) {
                // 查找 IP 地址对应的接口
                val addresses = networkInterface.interfaceAddresses
                // The test is a substring match on the text of the whole address list, so the
                // first interface whose list text contains ip wins. Interfaces without a hardware
                // address are skipped.
                if (addresses.toString().contains(ip)) {
                    // 获取物理地址（MAC）
                    val macBytes = networkInterface.hardwareAddress ?: continue
                    return formatMacAddress(macBytes)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when no interface matches or the enumeration throws.
        return "null"
    }
}
