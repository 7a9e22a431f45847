package app.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.miberen.mapapp.R

object ThemeHelper {

    /**
     * @return True if dark theme supported, false if not.
     */
    fun isDarkThemeSupported(ctx: Context): Boolean {
        // Support comes from a boolean resource, so it can vary with resource qualifiers.
        return ctx.resources.getBoolean(R.bool.start_dark_theme_supported)
    }

    /**
     * Check if the system is in Night Mode (dark theme).
     *
     * @param ctx The context to get the configuration from.
     * @return True if the system is in Night mode, otherwise false.
     */
    fun isSystemInNightMode(ctx: Context): Boolean {
        // The mask keeps only the night bits, so an undefined night mode counts as false.
        val nightModeFlags = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Apply the theme based on the shared preferences.
     */
    fun applyThemeFromPrefs(prefs: SharedPreferences) {
        // A missing or null preference falls back to "follow_system". Any value other than "night"
        // or "day" also follows the system.
        val prefsTheme = prefs.getString("app_theme", "follow_system") ?: "follow_system"
        when (prefsTheme) {
            "night" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "day" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            else -> /* follow system */ AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
