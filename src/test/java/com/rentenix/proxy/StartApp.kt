package com.rentenix.proxy

import com.example.m149.activity.NewStartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ApiServerStandIn

/**
 * Starts the app as Android does, with the API and VPN stand-ins running, then plays the steps in
 * -Dsteps (comma separated): relaunch | tap:<view id> | row:<list id>:<n> | back | wait:<ms>,
 * printing the front screen after each. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        ApiServerStandIn.start()
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        val host = AndroidHost()
        val r = host.app.resources
        fun id(name: String) = r.getIdentifier(name, "id", host.app.packageName)
        host.launch(NewStartActivity::class.java)
        println("launch -> ${host.describe()}")
        for (step in System.getProperty("steps", "").split(",").filter { it.isNotBlank() }) {
            val p = step.trim().split(":")
            when (p[0]) {
                "relaunch" -> println("relaunch -> ${host.relaunch(NewStartActivity::class.java, 0).describe()}").also { host.settle(8000) }
                "tap" -> host.click(id(p[1]))
                "row" -> host.clickRow(id(p[1]), p[2].toInt())
                "back" -> host.back()
                "wait" -> host.settle(p[1].toLong())
            }
            println("$step -> ${host.describe()}")
        }
        host.external.forEach { println("outside the app: $it") }
    }
}
