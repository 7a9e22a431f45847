/*
 * Lists the route style preferences and opens a palette dialog for the route color key, leaving
 * other dialogs to the base class. onColorSelected saves the picked color, refreshes its
 * preference row and then calls into the host activity. That activity must be
 * V11RouteStylePreferenceActivity, or the cast throws.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import colorpicker.ColorPickerListener
import com.miberen.mapapp.AttributeIds
import com.miberen.mapapp.PreferenceXmlIds
import com.miberen.mapapp.AppColors
import com.miberen.mapapp.ui.ColorPaletteDialog
import settings.BasePreferenceFragment
import app.util.FragmentNavigator

/**
 * Fragment to configure the route style.
 */
class V11RouteStylePreferenceFragment : BasePreferenceFragment(), ColorPickerListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PreferenceXmlIds.route_style)
        val rootPrefsScreen = preferenceScreen
        setupPreferenceScreen(rootPrefsScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Try if the preference is one of our custom Preferences
        if (preference.key == "pref_route_style_color") {
            val ctx = requireContext()
            val sharedPrefs = preferenceManager.sharedPreferences
            val dialogFragment = ColorPaletteDialog()
            val bundle = Bundle()
            bundle.putInt("colorpalette", AttributeIds.cropColor)
            // -1 stands for no stored color, so selected_color is only sent when one was saved.
            val colorValue = sharedPrefs?.getInt(preference.key, -1) ?: -1
            if (colorValue != -1) {
                bundle.putInt("selected_color", colorValue)
            }
            // The default comes from a color resource rather than from the overlay, unlike in the
            // navigation style fragment.
            val defValue = ContextCompat.getColor(ctx, AppColors.routeDefault)
            bundle.putInt("def_color", defValue)
            dialogFragment.arguments = bundle
            // Lets the dialog report back to this fragment, whose onColorSelected is the
            // ColorPickerListener callback.
            dialogFragment.setTargetFragment(this, 0)
            FragmentNavigator.showDialog(this, dialogFragment)
        } else super.onDisplayPreferenceDialog(preference)
    }

    override fun onColorSelected(color: Int) {
        val prefs = preferenceManager
        val sp = prefs.sharedPreferences
        // apply updates the in-memory preferences at once, so the refresh below already sees the
        // new color.
        sp?.edit()?.putInt("pref_route_style_color", color)?.apply()
        prefs.findPreference<ColorPalettePreference>("pref_route_style_color")?.refresh()
        (activity as V11RouteStylePreferenceActivity).updateStyle()
    }
}
