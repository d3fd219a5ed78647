package com.rentenix.proxy

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Plays Android's part for the app under Robolectric: starts activities the app asks for (pausing and,
 * unless the new one is translucent, stopping the one below), resumes the one below when the top
 * finishes, creates started services and serves their binders, and lets time pass on the main looper.
 */
class AndroidHost {
    class Entry(val controller: ActivityController<out Activity>, var stopped: Boolean = false)

    val app: Application = RuntimeEnvironment.getApplication()
    val stack = ArrayList<Entry>()
    val external = ArrayList<Intent>()
    val services = ArrayList<Service>()
    val top: Activity get() = stack.last().controller.get()

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718") // a device has one
        // an installed app is signed
        val signing = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature("30820122300d06092a864886f70d0101")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun launch(cls: Class<out Activity>, ms: Long = 3000): AndroidHost {
        start(Intent(app, cls))
        return settle(ms)
    }

    /** The user leaves the app and starts it again from the launcher: every screen is closed first. */
    fun relaunch(cls: Class<out Activity>, ms: Long = 3000): AndroidHost {
        while (stack.isNotEmpty()) close(stack.last())
        return launch(cls, ms)
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val name = intent.component?.className
        if (name == null || !name.startsWith("com.example")) {
            external += intent
            return
        }
        val below = stack.lastOrNull()
        below?.controller?.pause()
        val c = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        c.windowFocusChanged(true)
        // the window manager shows the new window (Robolectric leaves the app window hidden)
        (c.get().window.decorView.parent as android.view.ViewRootImpl).dispatchAppVisibility(true)
        val a = c.get().obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        if (below != null && !a.getBoolean(0, false)) {
            below.controller.stop()
            below.stopped = true
        }
        a.recycle()
        stack += Entry(c)
    }

    private fun close(e: Entry) {
        val isTop = e === stack.last()
        stack.remove(e)
        if (isTop) {
            e.controller.pause()
            stack.lastOrNull()?.let { below ->
                if (below.stopped) below.controller.restart()
                below.stopped = false
                below.controller.resume().windowFocusChanged(true)
            }
        }
        if (!e.stopped) e.controller.stop()
        e.controller.destroy()
    }

    /** Lets [ms] of main-looper time pass (in steps, with real time for I/O threads), following the app. */
    fun settle(ms: Long = 3000): AndroidHost {
        var left = ms
        while (left > 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            left -= 50
            follow()
        }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    private fun follow() {
        while (true) {
            val s = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(s.component!!.className) as Class<Service>
            val service = Robolectric.buildService(cls, s).create().startCommand(0, 1).get()
            services += service
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, cls), ComponentName(app, cls), service.onBind(s))
        }
        while (true) start(shadowOf(app).nextStartedActivity ?: break)
        stack.filter { it.controller.get().isFinishing }.forEach { close(it) }
    }

    fun click(id: Int): AndroidHost {
        val v = top.findViewById<View>(id)
        check(v.isShown) { "view ${top.resources.getResourceEntryName(id)} is not shown" }
        v.performClick()
        return settle()
    }

    /** Lays out the list [id] on a phone-sized screen and taps its row [position]. */
    fun clickRow(id: Int, position: Int, inside: ViewGroup? = null): AndroidHost {
        val list = (inside ?: top.window.decorView as ViewGroup).findViewById<ViewGroup>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.getChildAt(position).performClick()
        return settle()
    }

    fun back(): AndroidHost {
        top.onBackPressed()
        return settle()
    }

    /** Visible texts of the front screen: its views, its Compose nodes and any dialog on top. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        collect(top.window.decorView, out)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { collect(it.window!!.decorView, out) }
        return out
    }

    private fun collect(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is RootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode, out)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    private fun collect(n: SemanticsNode, out: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach { collect(it, out) }
    }

    fun describe() = "front: ${top.javaClass.simpleName}  texts: ${texts()}"
}
