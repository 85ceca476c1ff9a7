// Stand-in of the PlayOn (Odeeo) SDK, which can't be had here: the pacing time between ads.
package com.playon.bridge.ad_frequency

import android.os.SystemClock

object AdFrequencyManager {

    private var frequencyMillis = 0L
    private var countingSince: Long? = null

    fun setAdFrequencyMillis(millis: Long) {
        frequencyMillis = millis
    }

    fun startCountingPacingTime() {
        countingSince = SystemClock.elapsedRealtime()
    }

    fun isPacingTimeElapsed(): Boolean {
        val since = countingSince ?: return true
        return SystemClock.elapsedRealtime() - since >= frequencyMillis
    }
}
