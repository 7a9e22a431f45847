package app.util

import android.app.Activity
import android.os.Looper

object AsyncUtils {
    /** True off [activity]'s main thread, where UI work has to be posted to it instead of run inline. */
    fun shouldRunAsync(activity: Activity): Boolean = Looper.myLooper() != activity.mainLooper
}
