/*
 * Checks the request URL logged under the PlayOn tag. Its privacy parameters follow MAX's response
 * parameters or a stored US privacy string, and a load with no active network fails with 8054.
 */
package com.applovin.mediation.adapters

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class BidRequestTest : AdapterTest() {

    private fun requestedPrivacy(): List<String?> {
        // Parses the text after the first ": " of the last PlayOn log line, so it needs a load to
        // have logged a request, or last() throws.
        val request = Uri.parse(ShadowLog.getLogsForTag("PlayOn").last().msg.substringAfter(": "))
        // A parameter that is missing gives null, as us_privacy does when no string is stored.
        return listOf("gdpr_consent", "do_not_sell", "us_privacy", "child_directed").map { request.getQueryParameter(it) }
    }

    @Test
    fun carriesThePrivacyState() {
        initialize("app")
        load(parameters = mapOf("hasUserConsent" to true, "isDoNotSell" to true, "isAgeRestrictedUser" to true))
        assertEquals(listOf("true", "true", null, "true"), requestedPrivacy())

        // commit() writes at once, so the next load sees "1YYN". With no MAX parameters given, the
        // three flags become false.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YYN").commit()
        load()
        assertEquals(listOf("false", "false", "1YYN", "false"), requestedPrivacy())
    }

    @Test
    fun reportsAMissingNetwork() {
        initialize("app")
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        load()
        assertEquals(listOf("onAdViewAdLoadFailed 8054"), calls)
    }
}
