package com.example.m149.util

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.GsonUtils
import com.example.m149.appContext
import com.example.m149.bean.FreeServer
import com.example.m149.bean.GroupBean

object VpnUtil {
    /** The chosen server. */
    val selectedServer = MutableLiveData<FreeServer?>()

    /** One group per groupname, in the order first seen; a group's ping is its fastest server's. */
    fun parseGroups(servers: List<FreeServer>?): List<GroupBean> =
        servers.orEmpty().groupBy { it.groupname }.map { (name, childs) ->
            GroupBean(name, childs.first().country_short, SnapshotStateList<FreeServer>().apply { addAll(childs) }, childs.minOf { it.ping })
        }

    fun saveGroups(groups: List<GroupBean>) = SpUtils.putString(appContext(), "groups", GsonUtils.toJson(groups.filter { it.itemtype == 0 }))
}
