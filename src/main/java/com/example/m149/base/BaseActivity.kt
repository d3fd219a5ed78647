/*
 * Base for activities that get their view binding by reflection. onCreate reads the binding class
 * from the type argument, calls its static inflate, shows the root view, then calls initView and
 * initData in that order. The window focus is mirrored into a StateFlow.
 */
package com.example.m149.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.flow.MutableStateFlow

/** Inflates the binding named by VB (its static inflate(LayoutInflater)) and shows its root. */
abstract class BaseActivity<VB : Any> : AppCompatActivity() {

    lateinit var mBinding: VB

    /** true once the window has focus. */
    val hasFocusState = MutableStateFlow(false)

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Works only when the activity extends BaseActivity directly with a concrete binding
        // class; otherwise the superclass is not a ParameterizedType and this cast throws.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        // inflate is invoked with a null receiver, so the binding must declare it as a static
        // method, as the @JvmStatic bindings do.
        mBinding = type.getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as VB
        setContentView(type.getMethod("getRoot").invoke(mBinding) as View)
        // initView runs before initData, so views are set up before data is loaded into them.
        initView(savedInstanceState)
        initData()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hasFocusState.value = hasFocus
    }

    fun isFront(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()
}
