/*
 * Holds the screen awake by setting or clearing the keep-screen-on flag on an activity's window,
 * and reads the current screen width in density-independent pixels.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.view.WindowManager

object ScreenUtils {
    fun keepScreenOn(activity: Activity, on: Boolean) {
        if (on) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun getScreenWidthDp(ctx: Context): Float = ctx.resources.configuration.screenWidthDp.toFloat()
}
