package com.miberen.mapapp

import android.app.Activity
import android.view.WindowManager
import androidx.preference.PreferenceManager

/**
 * Applies the display options to a screen: with "Keep the screen on" (`cb_keep_display_active`) the
 * screen stays on while the activity is shown.
 */
class ActivityHelper(activity: Activity) {

    init {
        val keepOn = PreferenceManager.getDefaultSharedPreferences(activity)
            .getBoolean("cb_keep_display_active", false)
        if (keepOn) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
