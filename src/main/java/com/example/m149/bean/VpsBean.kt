/*
 * Data of the server-list response; a null freeServer leaves the stored list as it was.
 */
package com.example.m149.bean

data class VpsBean(val freeServer: List<FreeServer>? = null)
