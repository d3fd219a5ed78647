package com.example.m149.bean

/** The ad config of one place (loc), with the ads to try in order. */
data class Adconfigss(
    val loc: String = "",
    val isopen: Boolean = false,
    val adContent: List<AdContent>? = null
)

data class AdContent(val id: String = "", val type: String? = null, val height: Int? = 0)
