/*
 * Keeps one AdTask per configured ad placement and chooses which task shows an ad. loadConfigs
 * copies placement configs from AdConfigs, refreshTasks drops tasks queued in removedTasks and
 * creates a task for each config location not yet covered, and showAd filters tasks by type,
 * orders them and tries each in turn. Calls need that order: before loadConfigs the config list is
 * empty, so showAd only runs after. The after callback runs directly when no open config, no
 * matching task or no successful show exists, and is otherwise handed to each task tried.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import com.example.m149.bean.Adconfigss
import java.util.Vector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.AdmobNativeAdapter

object AdFactory {

    private var configs = arrayListOf<Adconfigss>()
    //广告任务
    internal var tasks = Vector<AdTask>()
    private val mutableLiveData: MutableLiveData<Boolean> = MutableLiveData()

    //需要移除的任务
    internal var removedTasks = Vector<AdTask>()

    //广告仓库
    private val adapters = listOf<AdLoader<*>>(
        AdmobInsertAdapter(),
        AdmobNativeAdapter(),
        AdmobOpenAdapter(),
        AdmobBanAdapter(),
    ).associateBy {
        // Loaders are keyed by their type; if two share a type, the later one in the list wins.
        it.type
    }

    fun getRemovedTasks() = removedTasks

    fun getTasks() = tasks

    fun getConfigs() = configs

    fun loadConfigs() {
        AdConfigs.openAdConfigs?.let {
            configs = it
        }
    }

    //刷新任务
    fun refreshTasks(context: Context) {
        try {
            // Removing first means a removed task's place finds no match below and gets a fresh
            // AdTask in this same pass.
            tasks.removeAll(removedTasks)
            removedTasks.clear()

            for (config in configs) {
                // Tasks are matched by place only, so a config repeated for one loc still yields a
                // single task, and existing tasks are left as they are.
                val a = tasks.find {
                    it.place == config.loc
                }
                val task = a ?: AdTask(config.loc, context)
                if (a == null) {
                    tasks.add(task)
                    continue
                }
            }
        } catch (e: Exception) {
            // Errors are only printed, so tasks added before the failure stay.
            e.printStackTrace()
        }
    }

    fun getAdapter(type: String): AdLoader<*>? {
        return adapters[type]
    }

    suspend fun showAd(
        type: String,
        place: String,
        activity: Activity,
        group: ViewGroup? = null,
        height: Int = -1,
        isSmall: Boolean = false,
        fullScreen: Boolean = false,
        after: () -> Unit = {}
    ) {
        withContext(Dispatchers.Main) {
            // Only the first config for this place decides; a missing or closed one shows nothing.
            val config = configs.find {
                it.loc == place
            }
            if (config == null || !config.isopen) {
                Log.d("aaa", "3")
                after()
                return@withContext
            }

            // The start type also accepts tasks of type int.
            if (type == "start") {
                //获取满足条件的广告
                val ts = tasks.filter {
                    it.type == type || it.type == "int"
                }.sortedByDescending {
                    it.place == place
                }.sortedByDescending {
                    // Both sorts are stable, so height wins and a place match only breaks ties: a
                    // matching task of height 50 runs after another place's task of height 100.
                    it.height
                }

                if (ts.isEmpty()) {
                    after()
                    return@withContext
                }

                ts.forEach {
                    Log.d("AdTask", "类型" + it.type + " 位置" + it.place)
                }
                for (t in ts) {
                    if (t.showAd(activity, group, after, keepOpen = isSmall, fullScreen = fullScreen)) {
                        return@withContext
                    }
                }
                // No task could show: after runs once.
                after()
                return@withContext
            }

            //获取满足条件的广告
            val ts = tasks.filter { task ->
                if (place == "home") {
                    // On the home place, nav tasks also qualify.
                    task.type == type || task.type == "nav"
                } else {
                    task.type == type
                }
            }.sortedByDescending {
                it.place == place
            }.sortedByDescending {
                it.height
            }

            if (ts.isEmpty()) {
                after()
                return@withContext
            }

            for (t in ts) {
                if (t.showAd(activity, group, after, keepOpen = isSmall, fullScreen = fullScreen)) {
                    return@withContext
                }
            }
            // Reached only when every task's showAd returned false.
            after()
        }
    }
}
