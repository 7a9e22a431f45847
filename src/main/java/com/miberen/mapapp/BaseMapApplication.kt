/*
 * Runs once per process before any screen. It picks the night mode, applies the user's chosen
 * language, then initialises the licence manager.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import app.util.ThemeHelper
import com.miberen.mapapp.util.LocaleUtil

/**
 * Process-wide set-up before any screen: day/night theme, the user's own app language and the
 * licence-terms state.
 */
open class BaseMapApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (ThemeHelper.isDarkThemeSupported(this)) {
            ThemeHelper.applyThemeFromPrefs(prefs)
        } else {
            // Without dark-theme support the app is forced to day mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        applyCustomLocale()
        LicenseManager.get(this).init(this, prefs, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change can bring back the system locale, so the custom one is applied
        // again.
        applyCustomLocale()
    }

    private fun applyCustomLocale() {
        if (!LocaleUtil.isCustomLocaleEnabled()) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val customLocale = prefs.getString("cb_custom_locale", null)
        // Skipped when no language is chosen, when "default" is chosen, or when it is already
        // active.
        if (customLocale != null && customLocale != "default" && customLocale != LocaleUtil.getLocale(this)) {
            LocaleUtil.setLocale(this, customLocale)
        }
    }
}
