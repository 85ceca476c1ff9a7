/*
 * Keeps the last reported state of an activity for lifecycle callbacks. The resume, pause and
 * destroy callbacks are left abstract for a subclass, and the other four do nothing.
 */
package com.applovin.mediation.adapters.ads.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Activity lifecycle callbacks that keep the state of the activity showing an ad.
 */
abstract class OdeeoActivityLifecycle : Application.ActivityLifecycleCallbacks {

    enum class AppState { Paused, Resumed, Destroyed }

    /**
     * This is null until setActivityState is first called, and outside code can only change it
     * through that method.
     */
    var activityState: AppState? = null
        private set

    fun setActivityState(state: AppState)
    {
        activityState = state
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
