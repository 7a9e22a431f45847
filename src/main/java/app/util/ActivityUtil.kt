package app.util

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowManager

/** Small helpers around activities and the device. */
object ActivityUtil {
    private const val VIBRATE_MS = 40L

    private fun findActivity(ctx: Context?): Activity? {
        var c = ctx
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /**
     * True when [ctx] can still show UI: an activity that is neither finishing nor destroyed, or a
     * non-activity context. Null is never alive.
     */
    fun isAlive(ctx: Context?): Boolean {
        if (ctx == null) return false
        val a = findActivity(ctx) ?: return true
        return !a.isFinishing && !(Build.VERSION.SDK_INT >= 17 && a.isDestroyed)
    }

    fun isActive(ctx: Context?) = isAlive(ctx)
    fun isAttached(ctx: Context?) = isAlive(ctx)
    fun isActivityAlive(ctx: Context?) = isAlive(ctx)
    fun isActivityUsable(ctx: Context?) = isAlive(ctx)

    /** [flags] plus FLAG_IMMUTABLE where the platform has it (required from Android 12). */
    fun pendingIntentFlags(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= 23) flags or PendingIntent.FLAG_IMMUTABLE else flags

    /** Enables or disables [view] and dims it while disabled. */
    fun setViewEnabled(view: View?, enabled: Boolean) {
        view ?: return
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.4f
    }

    @Suppress("DEPRECATION")
    fun getVibrator(ctx: Context): Vibrator? = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    /** A short tap feedback. */
    @Suppress("DEPRECATION")
    fun vibrate(vibrator: Vibrator?) {
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(VIBRATE_MS)
        }
    }

    /** True when an app store can open this app's page. */
    fun isRatingAvailable(ctx: Context?): Boolean {
        ctx ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${ctx.packageName}"))
        return intent.resolveActivity(ctx.packageManager) != null
    }

    /** The display size in pixels. */
    @Suppress("DEPRECATION")
    fun getDisplaySize(ctx: Context): Point {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Point().also { wm.defaultDisplay.getSize(it) }
    }
}
