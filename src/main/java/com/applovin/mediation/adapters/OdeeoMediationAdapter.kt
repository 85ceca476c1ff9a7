/*
 * Bridges AppLovin MAX mediation to the PlayOnManager SDK for audio banner ads. initialize
 * forwards consent flags, starts the SDK and reports its status to MAX; loadAdViewAd fails with a
 * not-initialized error until that has finished. A load checks the format, initialization and the
 * AdFrequencyManager pacing window, refreshes consent, builds a bid request URL and passes it to
 * an AdLoader, whose callback builds an AdUnitActivity and its banner view. Playback then follows
 * the view's visibility and the host activity's lifecycle. Each ad event goes to the MAX listener
 * and to the shared companion listener.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewTreeObserver
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.ads.lifecycle.OdeeoActivityLifecycle
import com.applovin.sdk.AppLovinSdk
import com.playon.bridge.AdLoader
import com.playon.bridge.AdUnit
import com.playon.bridge.AdUnitActivity
import com.playon.bridge.BaseUrlGenerator
import com.playon.bridge.ImpressionData
import com.playon.bridge.PlayOnManager
import com.playon.bridge.ad_frequency.AdFrequencyManager
import com.playon.bridge.common.Log
import com.playon.bridge.common.SdkInitializationListener
import com.playon.bridge.common.util.PluginUtils

/**
 * Mediation Adapter For Odeeo.
 */

class OdeeoMediationAdapter(appLovinSdk: AppLovinSdk) : MediationAdapterBase(appLovinSdk),
    MaxAdViewAdapter {

    /**
     * Holds one listener shared by every adapter instance; the ad callbacks read it when each
     * event fires, so setting it after a load still applies to that ad.
     */
    companion object {
        private var odeeoAdUnitListener: PlayOnManager.AdListener? = null

        /**
         * Replaces any earlier listener; nothing here sets it back to null.
         */
        fun setListener(listener: PlayOnManager.AdListener)
        {
            odeeoAdUnitListener = listener
        }
    }

    /**
     * Initialize the adapter.
     *
     * AppLovin will call this method once before the adapter will be asked to load any ads.
     * The adapter should initialize any SDK objects here.
     */

    override fun initialize(
        parameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        onCompletionListener: MaxAdapter.OnCompletionListener?,
    ) {

        // Read before the consent block because the early-success path and both asynchronous
        // callbacks pass it as the status message.
        val appId  :String? = parameters?.serverParameters?.getString("app_id")

        // Each consent flag is forwarded only when MAX supplies a value; a null flag leaves the
        // SDK's current setting untouched.
        parameters?.let {
            it.hasUserConsent()?.let { hasUserConsent ->
                PlayOnManager.getInstance().setGdprConsent(hasUserConsent)
            }

            it.isDoNotSell()?.let { isDoNotSell ->
                PlayOnManager.getInstance().setDoNotSell(isDoNotSell)
            }

            it.isAgeRestrictedUser()?.let { isAgeRestrictedUser ->
                PlayOnManager.getInstance().setIsChildDirected(isAgeRestrictedUser)
            }
        }

        val manager = PlayOnManager.getInstance()

        //If the SDK is already initialized, report the success status
        if (manager.isInitialized && onCompletionListener != null)
        {
            // A repeat call after the SDK is up reports success at once; with no completion
            // listener the code falls through instead and may call initialize again when an app id
            // and activity are present.
            onCompletionListener.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                appId
            )
            return
        }

        // Initialization starts only when both the app id and an activity are available, because
        // PlayOnManager.initialize takes the activity.
        if (appId!=null && activity!=null)
        {
            // INITIALIZING is reported before the SDK call, so MAX sees a pending state until one
            // of the callbacks below delivers the final status.
            onCompletionListener?.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZING,
                appId
            )

            // Registered before initialize is called, so the callbacks are in place when
            // initialization finishes.
            manager.setOnInitializationListener(object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    onCompletionListener?.onCompletion(
                        MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                        appId
                    )
                }

                // The SDK's error code and text are dropped; MAX receives only the failure status
                // with the app id.
                override fun onInitializationFailed(errorCode: Int, error: String) {
                    onCompletionListener?.onCompletion(
                        MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                        appId
                    )
                }
            })

            PlayOnManager.getInstance().initialize(activity,appId)
        }

    }

    /**
     * Return the sdk version of the mediated network.
     */
    override fun getSdkVersion(): String {
        return "2.1.0"
    }

    /**
     * Return the adapter version here.
     */
    override fun getAdapterVersion(): String {

        return "0.1.1"
    }

    /**
     * Nothing to release for this adapter.
     */
    override fun onDestroy() {
    }

    /**
     * Load an audio banner ad into an ad view for the given activity.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters?,
        adFormat: MaxAdFormat?,
        activity: Activity,
        listener: MaxAdViewAdapterListener?,
    ) {

        // A null format is let through; only a known non-banner format is rejected.
        if (adFormat!=null && !adFormat.isAdViewAd)
        {
            listener?.onAdViewAdLoadFailed(MaxAdapterError(MaxAdapterError.ERROR_CODE_UNSPECIFIED))
            return
        }

        val instance = PlayOnManager.getInstance()
        // Loads are refused rather than queued until the SDK reports itself initialized.
        if (!instance.isInitialized)
        {
            listener?.onAdViewAdLoadFailed(MaxAdapterError(MaxAdapterError.ERROR_CODE_NOT_INITIALIZED))
            return
        }

        //If the pacing is not respected, return error.
        if (!AdFrequencyManager.isPacingTimeElapsed())
        {
            listener?.onAdViewAdLoadFailed(MaxAdapterError(MaxAdapterError.ERROR_CODE_AD_FREQUENCY_CAPPED))
            return
        }

        // Consent is reset from the response before the URL is built, so appendPrivacyInfo runs
        // after this load's flags are set; unlike initialize, a missing flag becomes false here.
        updateConsentWithParameters(activity,parameters)

        // initUrlString starts the URL with the bidrequest path and each later call adds one group
        // of data; the finished string is read once, when the load is sent.
        val baseUrlGenerator = BaseUrlGenerator()
        baseUrlGenerator.initUrlString("bidrequest")
        baseUrlGenerator.appendApiKey()
        baseUrlGenerator.appendAppInfo()
        baseUrlGenerator.appendDeviceInfo()
        baseUrlGenerator.appendLocationInfo(activity)
        baseUrlGenerator.appendPrivacyInfo()
        baseUrlGenerator.appendFreshRequestID()
        baseUrlGenerator.appendSDKInfo()
        baseUrlGenerator.appendEngineInfo()
        baseUrlGenerator.appendAdType(AdUnit.AdUnitType.AudioBannerAd)
        baseUrlGenerator.appendCustomAttributes() //Register custom attributes into the request.
        // Tags the request with the mediation name and this adapter's version string.
        baseUrlGenerator.appendAdapterInfo("max",getAdapterVersion())

        //Ask Odeeo backend to retrieve a new ad.
        val adLoader = AdLoader()
        // Everything created in this callback belongs to one load: the view, ad unit and watchers
        // captured here are never shared with another ad.
        adLoader.setListener(object : AdLoader.AdLoaderListener {
            override fun onAdLoaded(adLoader: AdLoader, ad: Bundle) {
                var adUnitActivity: AdUnitActivity? = null
                var adView: View? = null
                // Lifecycle callbacks are registered on the Application, so the application
                // context is cast to it.
                val application: Application = (activity.applicationContext) as Application

                // The pacing value is multiplied by 1000 to get milliseconds, and a missing key
                // gives 0; for example pacing 30 becomes 30000.
                AdFrequencyManager.setAdFrequencyMillis(ad.getInt("pacing", 0) * 1000L)

                // Reacts only to the activity that requested the ad, pausing and resuming playback
                // with it; on destroy it unregisters itself so no further callbacks arrive.
                val activityLifecycleCallbacks = object : OdeeoActivityLifecycle() {
                    override fun onActivityPaused(activityCallback: Activity) {
                        //only check the current activity
                        if (activityCallback === activity) {
                            setActivityState(AppState.Paused)
                            adUnitActivity?.onApplicationPause()
                        }
                    }

                    override fun onActivityResumed(activityCallback: Activity) {
                        //only check the current activity
                        if (activityCallback === activity) {
                            setActivityState(AppState.Resumed)
                            adUnitActivity?.onApplicationResume()
                        }
                    }

                    override fun onActivityDestroyed(activityCallback: Activity) {
                        //only check the current activity
                        if (activityCallback === activity) {
                            setActivityState(AppState.Destroyed)
                            // Wrapped so that a failed unregister does not stop the pause that
                            // follows.
                            try {
                                application.unregisterActivityLifecycleCallbacks(this)
                            } catch (e: Exception) {
                                //Ignored
                            }
                            adUnitActivity?.onApplicationPause()
                            onDestroy()
                        }
                    }
                }

                // Runs on every layout pass: it starts playback the first time the view is shown,
                // then pauses or resumes to match visibility.
                val layoutListener: ViewTreeObserver.OnGlobalLayoutListener =
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Returns early if either the view or the ad unit is unset.
                            val localView = adView ?: return
                            val adUnit = adUnitActivity ?: return
                            val visible = localView.isShown

                            // An inactive unit on a visible view is started here, which also
                            // begins lifecycle tracking; this covers a banner that was hidden when
                            // the load finished.
                            if (!adUnit.mActive && visible) {
                                adUnit.play()
                                application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
                            }
                            // For example, scrolling the banner off screen makes isShown false
                            // while playing, so playback pauses; scrolling back resumes it.
                            if (adUnit.isPlaying && !visible) adUnit.onApplicationPause()
                            if (!adUnit.isPlaying && visible) adUnit.onApplicationResume()
                        }
                    }

                // Each event goes to the MAX listener first and then to the shared companion
                // listener.
                adUnitActivity = AdUnitActivity(
                    activity,
                    AdUnit.AdUnitType.AudioBannerAd,
                    ad,
                    object : PlayOnManager.AdActivity {
                        override fun onShow() {
                            listener?.onAdViewAdDisplayed()

                            //Calling back to Odeeo.
                            odeeoAdUnitListener?.onShow()
                        }

                        // Completion tears the ad down: MAX hears it was hidden, the layout and
                        // lifecycle watchers are removed, and the pacing clock starts, which the
                        // next load checks.
                        override fun onSuccess() {
                            listener?.onAdViewAdHidden()
                            adView?.viewTreeObserver?.removeOnGlobalLayoutListener(
                                layoutListener
                            )
                            application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)

                            //Calling back to Odeeo.
                            odeeoAdUnitListener?.onClose()

                            AdFrequencyManager.startCountingPacingTime()
                        }

                        // Same teardown as onSuccess except that the pacing clock is not started;
                        // the error code is not passed on.
                        override fun onError(error: Int) {
                            listener?.onAdViewAdHidden()
                            adView?.viewTreeObserver?.removeOnGlobalLayoutListener(
                                layoutListener
                            )
                            application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)

                            //Calling back to Odeeo.
                            odeeoAdUnitListener?.onClose()
                        }

                        override fun onClick() {
                            listener?.onAdViewAdClicked()

                            //Calling back to Odeeo.
                            odeeoAdUnitListener?.onClick()
                        }

                        // Impression data goes only to the companion listener; MAX is not told.
                        override fun onImpression(data: ImpressionData) {
                            //Calling back to Odeeo.
                            odeeoAdUnitListener?.onImpression(data)
                        }

                        // Reward values are ignored.
                        override fun onReward(value: Float) {
                        }
                    }
                )

                // The view may be null, which the check below reports as a failed load.
                adView = adUnitActivity.getBannerView(ad, Color.RED)

                //Report whether a banner view could be created.
                if (adView != null) {
                    listener?.onAdViewAdLoaded(adView)
                } else {
                    listener?.onAdViewAdLoadFailed(MaxAdapterError(0))
                }

                // A banner already visible on load starts at once; otherwise the layout listener
                // starts it once the view is shown.
                if (adView?.isShown == true) {
                    adUnitActivity.play()
                    application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
                }

                // Added after the direct start so later visibility changes keep driving play and
                // pause; skipped when no view was created.
                adView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
            }

            // The SDK code is passed straight into MaxAdapterError, except that code 8001 becomes
            // 8054 when the device has no network connection.
            override fun onAdLoadingError(adLoader: AdLoader, errorCode: Int) {
                var errorProcessed = errorCode

                //Report a missing network connection when the load failed while offline
                if (errorCode == 8001 && !PluginUtils.isNetworkConnected(activity.getApplicationContext())) {
                    errorProcessed = 8054
                }

                listener?.onAdViewAdLoadFailed(
                    MaxAdapterError(errorProcessed)
                )
            }
        })

        // Sends the finished URL; the result comes back through the listener set above.
        adLoader.load(baseUrlGenerator.getFinalUrlString())

    }

    /**
     * Update the GDPR, ChildDirected and DoNotSell state from
     * the response parameters.
     */
    private fun updateConsentWithParameters(
        activity: Activity,
        parameters: MaxAdapterResponseParameters?,
    ) {

        //Update PlayOn GDPR consent with the value from the parameters
        PlayOnManager.getInstance().setGdprConsent(parameters?.hasUserConsent() ?: false)
        //Update PlayOn ChildDirected state with the value from the parameters
        PlayOnManager.getInstance().setIsChildDirected(parameters?.isAgeRestrictedUser() ?: false)

        // Any failure reading preferences falls back to the plain DoNotSell flag, so the privacy
        // string can never block a load.
        try 
        {
            //The IAB US privacy string is read from the default shared preferences, key "IABUSPrivacy_String"
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

            val iabUSPrivacyString =
                prefs.getString("IABUSPrivacy_String", null)

            // A null or empty stored string uses the single-argument setter; any non-empty value
            // is passed on unchanged beside the flag.
            if (iabUSPrivacyString.isNullOrEmpty()) 
            {
                //Update PlayOn DoNotSell state with the value from the parameters
                PlayOnManager.getInstance().setDoNotSell(parameters?.isDoNotSell() ?: false)
            }
            else 
            {
                //Pass the privacy string along, PlayOn will parse the string itself
                PlayOnManager.getInstance().setDoNotSell(parameters?.isDoNotSell() ?: false, iabUSPrivacyString)
            }
        } catch (e: Exception) 
        {
            //Fall back to the value without the privacy string.
            PlayOnManager.getInstance().setDoNotSell(parameters?.isDoNotSell() ?: false)
            Log.i("PlayOn_AL_Adapter", "Failed to get IABUSPrivacy_String from preferences")
        }
    }
    
}
