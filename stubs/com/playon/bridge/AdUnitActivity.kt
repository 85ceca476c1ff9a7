// Stand-in of the PlayOn (Odeeo) SDK, which can't be had here: plays an ad for its duration on the main looper.
package com.playon.bridge

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

class AdUnitActivity(
    private val activity: Activity,
    type: AdUnit.AdUnitType,
    ad: Bundle,
    private val adActivity: PlayOnManager.AdActivity,
) {
    var mActive = false
        private set
    var isPlaying = false
        private set
    private var timeLeftMillis = ad.getInt("duration") * 1000L
    private var playingSince = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val end = Runnable {
        isPlaying = false
        timeLeftMillis = 0
        adActivity.onSuccess()
    }

    fun getBannerView(ad: Bundle, color: Int): View? {
        val view = View(activity)
        view.setBackgroundColor(color)
        view.setOnClickListener { adActivity.onClick() }
        return view
    }

    fun play() {
        mActive = true
        adActivity.onShow()
        adActivity.onImpression(ImpressionData())
        playOn()
    }

    fun onApplicationPause() {
        if (!isPlaying) return
        isPlaying = false
        handler.removeCallbacks(end)
        timeLeftMillis -= SystemClock.uptimeMillis() - playingSince
    }

    fun onApplicationResume() {
        if (mActive && !isPlaying && timeLeftMillis > 0) playOn()
    }

    private fun playOn() {
        isPlaying = true
        playingSince = SystemClock.uptimeMillis()
        handler.postDelayed(end, timeLeftMillis)
    }
}
