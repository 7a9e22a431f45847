package com.miberen.mapapp.util

import android.content.Context
import androidx.preference.PreferenceManager

object PrefsUtil {
    /**
     * Writes the defaults of the preference screen [resId] for the keys not yet set. Unlike
     * [PreferenceManager.setDefaultValues], whose "done" flag is shared by all screens, each screen is
     * tracked on its own, so later screens get their defaults too.
     */
    fun setDefault(ctx: Context, resId: Int, readAgain: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val done = "_defaults_set_" + ctx.resources.getResourceEntryName(resId)
        if (readAgain || !prefs.getBoolean(done, false)) {
            PreferenceManager.setDefaultValues(ctx, resId, true)
            prefs.edit().putBoolean(done, true).apply()
        }
    }
}
