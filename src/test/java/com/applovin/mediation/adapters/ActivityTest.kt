/*
 * Checks that a shown banner's 15 seconds count only while its activity is resumed and its view is
 * visible. Two minutes paused or hidden don't end it.
 */
package com.applovin.mediation.adapters

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class ActivityTest : AdapterTest() {

    @Test
    fun adRunsOnlyWhileItsActivityRunsAndItsViewIsShown() {
        initialize("app")
        load()
        show()
        val playing = listOf("onAdViewAdLoaded", "onAdViewAdDisplayed", "onShow", "onImpression")
        runFor(5)
        activityController.pause()
        runFor(60)
        adView!!.visibility = View.GONE
        activityController.resume()
        runFor(60)
        assertEquals(playing, calls)

        adView!!.visibility = View.VISIBLE
        runFor(9)
        assertEquals(playing, calls)
        // 5 + 9 + 1 = 15 counted seconds, the ad's full duration.
        runFor(1)
        assertEquals(playing + listOf("onAdViewAdHidden", "onClose"), calls)
    }
}
