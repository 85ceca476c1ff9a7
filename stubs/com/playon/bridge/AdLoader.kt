// Stand-in of the PlayOn (Odeeo) SDK and its ad backend, which can't be had here: the request is
// built and logged, nothing is sent, and the backend serves one audio banner ad.
package com.playon.bridge

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.playon.bridge.common.Log
import com.playon.bridge.common.util.PluginUtils
import java.util.UUID

class BaseUrlGenerator {

    private lateinit var url: Uri.Builder

    fun initUrlString(endpoint: String) {
        url = Uri.parse("http://localhost/").buildUpon().appendPath(endpoint)
    }

    private fun append(key: String, value: Any?) {
        url.appendQueryParameter(key, value.toString())
    }

    fun appendApiKey() = append("app_id", PlayOnManager.getInstance().appId)

    fun appendAppInfo() = append("app", PlayOnManager.getInstance().appContext.packageName)

    fun appendDeviceInfo() {
        append("model", Build.MODEL)
        append("os_version", Build.VERSION.RELEASE)
    }

    fun appendLocationInfo(activity: Activity) = append("country", activity.resources.configuration.locales[0].country)

    fun appendPrivacyInfo() {
        val manager = PlayOnManager.getInstance()
        append("gdpr_consent", manager.hasConsent)
        append("do_not_sell", manager.noSale)
        manager.usPrivacy?.let { append("us_privacy", it) }
        append("child_directed", manager.childDirected)
    }

    fun appendFreshRequestID() = append("request_id", UUID.randomUUID())

    fun appendSDKInfo() = append("sdk_version", "2.1.0")

    fun appendEngineInfo() = append("engine", "native")

    fun appendAdType(type: AdUnit.AdUnitType) = append("ad_type", type)

    //No custom attributes can be set.
    fun appendCustomAttributes() {
    }

    fun appendAdapterInfo(name: String, version: String) {
        append("adapter", name)
        append("adapter_version", version)
    }

    fun getFinalUrlString(): String = url.build().toString()
}

class AdLoader {

    interface AdLoaderListener {
        fun onAdLoaded(adLoader: AdLoader, ad: Bundle)
        fun onAdLoadingError(adLoader: AdLoader, errorCode: Int)
    }

    private var listener: AdLoaderListener? = null

    fun setListener(listener: AdLoaderListener) {
        this.listener = listener
    }

    fun load(url: String) {
        Log.i("PlayOn", "Ad request: $url")
        if (!PluginUtils.isNetworkConnected(PlayOnManager.getInstance().appContext)) {
            listener?.onAdLoadingError(this, 8001)
            return
        }
        val ad = Bundle()
        ad.putInt("pacing", 30)
        ad.putInt("duration", 15)
        listener?.onAdLoaded(this, ad)
    }
}
