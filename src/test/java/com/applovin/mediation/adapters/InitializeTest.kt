/*
 * Checks that loads fail before initialization, with -5200 for an interstitial and -5204 for a
 * banner. A blank app id fails initialization and a valid one succeeds, and after that a repeated
 * initialize reports success at once without INITIALIZING.
 */
package com.applovin.mediation.adapters

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZED_FAILURE
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZING
import org.junit.Assert.assertEquals
import org.junit.Test

class InitializeTest : AdapterTest() {

    @Test
    fun refusesLoadsUntilPlayOnIsInitializedOnce() {
        load(MaxAdFormat.INTERSTITIAL)
        assertEquals(listOf("onAdViewAdLoadFailed -5200"), calls)
        load()
        assertEquals(listOf("onAdViewAdLoadFailed -5204"), calls)

        initialize(" ")
        assertEquals(listOf(INITIALIZING, INITIALIZED_FAILURE), statuses)
        statuses.clear()
        initialize("app")
        assertEquals(listOf(INITIALIZING, INITIALIZED_SUCCESS), statuses)
        statuses.clear()
        initialize("app")
        assertEquals(listOf(INITIALIZED_SUCCESS), statuses)
    }
}
