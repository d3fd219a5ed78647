package com.example.m149.bean

/** One server of /new/vpslist; ip and port are what a VPN connection needs. */
data class FreeServer(
    val servername: String = "",
    val groupname: String = "",
    val country_short: String = "",
    val city: String = "",
    val ip: String = "",
    val port: Int = 0,
    val ping: Int = 0,
    var ischeck: Boolean = false
)
