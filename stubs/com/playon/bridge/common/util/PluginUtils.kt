// Stand-in of the PlayOn (Odeeo) SDK, which can't be had here.
package com.playon.bridge.common.util

import android.content.Context
import android.net.ConnectivityManager

object PluginUtils {
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
