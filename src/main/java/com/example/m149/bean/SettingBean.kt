/*
 * A plain icon and title pair with no logic of its own.
 */
package com.example.m149.bean

data class SettingBean(val icon: Int, val title: String)
