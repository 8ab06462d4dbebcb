/*
 * Controls app access through a fixed trial window and records consent in private
 * SharedPreferences. The window bounds are computed once per instance in the device's default time
 * zone, and gateState checks the current clock against them, inclusive at both ends. Consent is
 * stored as a version number, so raising CONSENT_VERSION makes hasConsented false until
 * acceptConsent runs again.
 */
package com.brireto.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

class LicenseStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    val trialStartMillis: Long = Calendar.getInstance().apply {
        // clear() wipes the current-time fields, including milliseconds, that getInstance filled
        // in.
        clear()
        set(2026, Calendar.JANUARY, 1, 0, 0, 0)
    }.timeInMillis

    val trialEndMillis: Long = Calendar.getInstance().apply {
        clear()
        set(2027, Calendar.JUNE, 30, 23, 59, 59)
        // Moves the bound to the last millisecond of the final second, so the inclusive range
        // covers all of it.
        add(Calendar.MILLISECOND, 999)
    }.timeInMillis

    fun gateState(): LicenseGateState {
        val now = System.currentTimeMillis()
        return if (now in trialStartMillis..trialEndMillis) LicenseGateState.ACTIVE else LicenseGateState.BLOCKED
    }

    fun hasConsented(): Boolean {
        return prefs.getInt(KEY_CONSENT_VERSION, 0) >= CONSENT_VERSION
    }

    fun acceptConsent() {
        prefs.edit().putInt(KEY_CONSENT_VERSION, CONSENT_VERSION).apply()
    }

    private companion object {
        const val PREF_NAME = "license"
        const val KEY_CONSENT_VERSION = "consent_version"
        const val CONSENT_VERSION = 1
    }
}
