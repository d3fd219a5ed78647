package com.example.m149.bean

import androidx.compose.runtime.snapshots.SnapshotStateList

/** A group of servers; itemtype 0 is a group row, 1 the ad row. */
data class GroupBean(
    val groupName: String = "",
    val scountry: String = "",
    val childs: SnapshotStateList<FreeServer> = SnapshotStateList(),
    val ping: Int = 0,
    var ischoose: Boolean = false,
    val itemtype: Int = 0
)
