package app.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object BatteryOptimizationUtils {
    /** True when the system does not restrict the app for battery saving (always before Android 6). */
    fun isIgnoringOptimizations(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 23) return true
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return true
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /** Opens the system list where the user can exempt the app. */
    fun requestIgnoreOptimizations(ctx: Context) {
        if (Build.VERSION.SDK_INT < 23) return
        try {
            ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        } catch (e: Exception) {
            Logger.e(e)
        }
    }
}
