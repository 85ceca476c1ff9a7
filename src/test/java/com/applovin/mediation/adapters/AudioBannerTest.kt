/*
 * Follows one banner through load, show, a click and its end after 15 seconds. A load made during
 * the 30-second pacing fails with -5214, and a load after it succeeds again.
 */
package com.applovin.mediation.adapters

import org.junit.Assert.assertEquals
import org.junit.Test

class AudioBannerTest : AdapterTest() {

    @Test
    fun playsWhileShownThenKeepsThePacingTime() {
        initialize("app")
        load()
        assertEquals(listOf("onAdViewAdLoaded"), calls)
        show()
        assertEquals(listOf("onAdViewAdLoaded", "onAdViewAdDisplayed", "onShow", "onImpression"), calls)

        calls.clear()
        adView!!.performClick()
        assertEquals(listOf("onAdViewAdClicked", "onClick"), calls)
        runFor(15)
        assertEquals(listOf("onAdViewAdClicked", "onClick", "onAdViewAdHidden", "onClose"), calls)

        load()
        assertEquals(listOf("onAdViewAdLoadFailed -5214"), calls)
        runFor(30)
        load()
        assertEquals(listOf("onAdViewAdLoaded"), calls)
    }
}
