// Stand-in of the PlayOn (Odeeo) SDK, which can't be had here: written from the adapter's calls.
package com.playon.bridge

import android.app.Activity
import android.content.Context
import com.playon.bridge.common.SdkInitializationListener

class PlayOnManager private constructor() {

    interface AdListener {
        fun onShow()
        fun onClose()
        fun onClick()
        fun onImpression(data: ImpressionData)
    }

    interface AdActivity {
        fun onShow()
        fun onSuccess()
        fun onError(error: Int)
        fun onClick()
        fun onImpression(data: ImpressionData)
        fun onReward(value: Float)
    }

    companion object {
        private val instance = PlayOnManager()

        fun getInstance(): PlayOnManager = instance
    }

    var isInitialized = false
        private set
    var appId: String? = null
        private set
    lateinit var appContext: Context
        private set
    var hasConsent = false
        private set
    var noSale = false
        private set
    var usPrivacy: String? = null
        private set
    var childDirected = false
        private set
    private var initializationListener: SdkInitializationListener? = null

    fun setGdprConsent(consent: Boolean) {
        hasConsent = consent
    }

    fun setDoNotSell(doNotSell: Boolean, usPrivacyString: String? = null) {
        noSale = doNotSell
        usPrivacy = usPrivacyString
    }

    fun setIsChildDirected(isChildDirected: Boolean) {
        childDirected = isChildDirected
    }

    fun setOnInitializationListener(listener: SdkInitializationListener) {
        initializationListener = listener
    }

    fun initialize(activity: Activity, appId: String) {
        if (appId.isBlank()) {
            initializationListener?.onInitializationFailed(0, "The app id is blank")
            return
        }
        this.appId = appId
        appContext = activity.applicationContext
        isInitialized = true
        initializationListener?.onInitializationFinished()
    }
}

class ImpressionData

class AdUnit {
    enum class AdUnitType { AudioBannerAd }
}
