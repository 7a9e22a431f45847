/*
 * Lists the route navigation style preferences and replaces the default dialog for the color key
 * with a palette dialog. The chosen color comes back through onColorSelected. That method stores
 * the color, refreshes the preference row and pushes the color to the host activity's overlay.
 * Other preferences are handled by the base class.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.Preference
import colorpicker.ColorPickerListener
import com.miberen.mapapp.AttributeIds
import com.miberen.mapapp.PreferenceXmlIds
import com.miberen.mapapp.ui.ColorPaletteDialog
import overlays.NavRouteOverlay
import settings.BasePreferenceFragment
import app.util.FragmentNavigator

/**
 * Fragment to configure the route navigation style.
 */
class V11RouteNavigationStylePreferenceFragment : BasePreferenceFragment(), ColorPickerListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PreferenceXmlIds.route_nav_style)
        val rootPrefsScreen = preferenceScreen
        setupPreferenceScreen(rootPrefsScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Try if the preference is one of our custom Preferences
        if (preference.key == "pref_route_nav_style_color") {
            val ctx = requireContext()
            val sharedPrefs = preferenceManager.sharedPreferences
            val dialogFragment = ColorPaletteDialog()
            val bundle = Bundle()
            bundle.putInt("colorpalette", AttributeIds.cropWidth)
            val defValue = NavRouteOverlay.getDefaultColor(ctx)
            // A missing value yields the overlay's default color, so selected_color is left out
            // only when the stored or default value is -1.
            val colorValue = sharedPrefs?.getInt(preference.key, defValue) ?: defValue
            if (colorValue != -1) bundle.putInt("selected_color", colorValue)
            bundle.putInt("def_color", defValue)

            dialogFragment.arguments = bundle
            // Makes this fragment the dialog's target; onColorSelected is this fragment's
            // ColorPickerListener callback.
            dialogFragment.setTargetFragment(this, 0)
            FragmentNavigator.showDialog(this, dialogFragment)
        } else super.onDisplayPreferenceDialog(preference)
    }

    /**
     * The host must be V11RouteNavigationStylePreferenceActivity, otherwise the cast at the end
     * throws.
     */
    override fun onColorSelected(color: Int) {
        val prefs = preferenceManager
        val sp = prefs.sharedPreferences
        // apply updates the in-memory preferences at once, so the refresh below already sees the
        // new color.
        sp?.edit()?.putInt("pref_route_nav_style_color", color)?.apply()
        prefs.findPreference<ColorPalettePreference>("pref_route_nav_style_color")
            ?.refresh()
        (activity as V11RouteNavigationStylePreferenceActivity).applyColor(color)
    }
}
