/*
 * Data of the config response; App passes its adconfigs to AdConfigs.
 */
package com.example.m149.bean

data class ConfigBean(val adconfigs: ArrayList<Adconfigss>? = null)
