package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Tracks which version of the licence terms the user accepted (`lic.accepted`). When the terms
 * change, [TERMS_VERSION] goes up and the acceptance is asked for again on the next start.
 */
class LicenseManager private constructor() {

    /**
     * Drops an acceptance given for older terms, or any acceptance when [resetAcceptance] is set,
     * and remembers the terms version shown while acceptance is pending.
     */
    fun init(ctx: Context, prefs: SharedPreferences, resetAcceptance: Boolean) {
        val acceptedVersion = prefs.getInt(KEY_TERMS_VERSION, 0)
        val accepted = prefs.getBoolean(KEY_ACCEPTED, false)
        val edit = prefs.edit()
        if (accepted && (resetAcceptance || acceptedVersion < TERMS_VERSION)) {
            edit.putBoolean(KEY_ACCEPTED, false)
        }
        if (!accepted || resetAcceptance || acceptedVersion < TERMS_VERSION) {
            edit.putInt(KEY_TERMS_VERSION, TERMS_VERSION)
        }
        edit.apply()
    }

    companion object {
        const val TERMS_VERSION = 1
        private const val KEY_ACCEPTED = "lic.accepted"
        private const val KEY_TERMS_VERSION = "lic.version"

        @Volatile
        private var instance: LicenseManager? = null

        fun get(ctx: Context): LicenseManager =
            instance ?: synchronized(this) {
                instance ?: LicenseManager().also { instance = it }
            }
    }
}
