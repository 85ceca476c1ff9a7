// Stand-in of the PlayOn (Odeeo) SDK, which can't be had here.
package com.playon.bridge.common

object Log {
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }
}

interface SdkInitializationListener {
    fun onInitializationFinished()
    fun onInitializationFailed(errorCode: Int, error: String)
}
