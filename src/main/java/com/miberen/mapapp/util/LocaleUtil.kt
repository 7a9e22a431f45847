package com.miberen.mapapp.util

import android.app.Activity
import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * The user's own app language (preference `cb_custom_locale`, "default" = the system language).
 */
object LocaleUtil {

    /** Per-app locales through the resource configuration need Android 4.2 (Configuration.setLocale). */
    fun isCustomLocaleEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1

    /** The active locale of [ctx] as "ll" or "ll_CC". */
    fun getLocale(ctx: Context): String {
        val config = ctx.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else @Suppress("DEPRECATION") config.locale
        return locale.toString()
    }

    /** Makes [code] ("ll", "ll_CC" or "ll-CC") the locale of [ctx]'s resources and the default locale. */
    @Suppress("DEPRECATION")
    fun setLocale(ctx: Context, code: String) {
        val parts = code.split('_', '-')
        val locale = if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
        Locale.setDefault(locale)
        val res = ctx.resources
        val config = res.configuration
        config.setLocale(locale)
        res.updateConfiguration(config, res.displayMetrics)
    }

    /** True while [activity] can still show results: not finishing and not destroyed. */
    fun isActive(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
