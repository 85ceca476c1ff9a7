// The start: does MAX's part, which AppLovin's ad servers would set going, under Robolectric.
package com.applovin.mediation.adapters

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.playon.bridge.PlayOnManager
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Implements one of the host's interfaces: [answer] gets each call's method name and arguments.
 */
fun <T> host(type: Class<T>, answer: (String, List<Any?>) -> Any? = { _, _ -> null }): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        answer(method.name, args?.toList() ?: emptyList())
    })

/**
 * Robolectric's runner lets Activity, Bundle, Looper and Log work on the JVM, and the run prints
 * what each listener receives instead of asserting it.
 */
@RunWith(RobolectricTestRunner::class)
class MaxHostExample {

    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so the adapter gets a
        // resumed activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.applicationInfo.sourceDir = "example.apk"
        val adapter = OdeeoMediationAdapter(AppLovinSdk.getInstance(activity))
        println("Odeeo SDK ${adapter.sdkVersion}, adapter ${adapter.adapterVersion}")

        // The app's listener is set on the adapter class rather than on this instance, and here it
        // only prints each callback name it gets.
        OdeeoMediationAdapter.setListener(host(PlayOnManager.AdListener::class.java) { name, _ ->
            println("app listener: $name")
        })

        val serverParameters = Bundle()
        serverParameters.putString("app_id", "example-app")
        // Only getServerParameters is answered, with the bundle holding app_id, so app_id is the
        // only server parameter the adapter can read.
        val initializationParameters = host(MaxAdapterInitializationParameters::class.java) { name, _ ->
            if (name == "getServerParameters") serverParameters else null
        }
        // In the tests this callback reports INITIALIZING and then INITIALIZED_SUCCESS or
        // INITIALIZED_FAILURE.
        adapter.initialize(initializationParameters, activity) { status, appId ->
            println("initialize: $status ($appId)")
        }

        // Stays null if the banner fails to load, and then the click below is skipped.
        var adView: View? = null
        val listener = host(MaxAdViewAdapterListener::class.java) { name, args ->
            println("MAX listener: $name $args")
            if (name == "onAdViewAdLoaded") {
                // The first argument of onAdViewAdLoaded is the banner view, and putting it into
                // the activity is what shows it.
                adView = args[0] as View
                activity.setContentView(adView)
            }
            // Every listener method returns nothing, so the proxy answers null.
            null
        }
        ShadowLog.stream = System.out // shows the bid request that the PlayOn stand-in logs
        // host's default answer makes every method of the response parameters return null.
        adapter.loadAdViewAd(host(MaxAdapterResponseParameters::class.java), MaxAdFormat.BANNER, activity, listener)

        val looper = shadowOf(Looper.getMainLooper())
        // Runs the tasks that are due now, so the display callbacks print before the click.
        looper.idle()
        adView?.performClick()
        // Sixteen seconds of fake time pass the 15 seconds the ad plays, so the hidden and close
        // callbacks print before the test ends.
        looper.idleFor(Duration.ofSeconds(16))
    }
}
