package com.example.m149

/** What MainViewModel calls back when a connect it started has ended. */
interface MainView {
    fun onConnectionReady()
    fun onConnectionError()
}
