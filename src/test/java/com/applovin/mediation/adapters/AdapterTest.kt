/*
 * Shared setup for the adapter tests. Each test builds a resumed activity and an adapter, calls
 * initialize, load, show and runFor as its case needs, and then compares whole callback sequences.
 * Both listener proxies append to one list, and load clears it first, so an assertion sees only
 * what followed the latest load.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.playon.bridge.PlayOnManager
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The adapter as MAX creates and calls it; [calls] records what MAX's listener and the app's listener get.
 * PlayOn's state is static: surefire runs each test class in a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AdapterTest {
    /**
     * Tests pause and resume the activity through this controller.
     */
    val activityController = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity = activityController.get().apply { applicationInfo.sourceDir = "test.apk" }
    val adapter = OdeeoMediationAdapter(AppLovinSdk.getInstance(activity))
    /**
     * load doesn't clear these statuses, so tests clear them themselves.
     */
    val statuses = mutableListOf<MaxAdapter.InitializationStatus>()
    val calls = mutableListOf<String>()
    var adView: View? = null

    private val listener = host(MaxAdViewAdapterListener::class.java) { name, args ->
        val argument = args.firstOrNull()
        // A failure is recorded with its code, e.g. "onAdViewAdLoadFailed -5214", so assertions
        // can tell failures apart.
        calls += if (argument is MaxAdapterError) "$name ${argument.code}" else name
        // The loaded banner is the only View argument, and it is kept for show() and for tests to
        // click or hide.
        if (argument is View) adView = argument
        null
    }

    init {
        // Registering in init puts the app listener's callbacks in the same list as MAX's, in the
        // order they happen.
        OdeeoMediationAdapter.setListener(host(PlayOnManager.AdListener::class.java) { name, _ -> calls += name })
    }

    fun initialize(appId: String) {
        val serverParameters = Bundle()
        serverParameters.putString("app_id", appId)
        val parameters = host(MaxAdapterInitializationParameters::class.java) { name, _ ->
            if (name == "getServerParameters") serverParameters else null
        }
        adapter.initialize(parameters, activity) { status, _ -> statuses += status }
    }

    fun load(format: MaxAdFormat = MaxAdFormat.BANNER, parameters: Map<String, Any?> = emptyMap()) {
        calls.clear()
        // Each getter answers from the map by method name, e.g. "hasUserConsent" to true, and any
        // name not in the map gives null.
        adapter.loadAdViewAd(host(MaxAdapterResponseParameters::class.java) { name, _ -> parameters[name] }, format, activity, listener)
    }

    fun show() {
        // runFor(0) runs the tasks already due without moving the clock, so the display callbacks
        // arrive before show returns.
        activity.setContentView(adView)
        runFor(0)
    }

    /**
     * Moves the main looper's fake clock forward and runs every task that falls due, such as the
     * end of play.
     */
    fun runFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
