package util

import android.app.Activity
import android.view.WindowManager

/** Keeps the screen of an activity on while a tool (route editing, measuring) is active. */
object ScreenLock {
    fun setActive(activity: Activity, active: Boolean) {
        if (active) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
