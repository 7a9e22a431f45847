/*
 * Builds the localized altitude labels: label() picks the altitude-reference text from the default
 * shared preferences and the location provider, and altitudeText() puts the altitude string before
 * a reference label in parentheses.
 */
package app.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AltitudeReference
import res.AppStrings as MapAppStrings
import com.miberen.mapapp.MapAppUtils
import model.Altitude
import res.AppStrings

object AltitudeText {

    fun label(ctx: Context): String {
        PreferenceManager.getDefaultSharedPreferences(ctx).apply {
            // With no stored value, the provider id is "ALocationProviderALM", so the provider's
            // reference is not checked.
            val pkgName = this.getString("location_provider_typeid", "ALocationProviderALM")
            if (pkgName != "ALocationProviderALM" && MapAppUtils.getLocationProvider(ctx).getAltRef() == AltitudeReference.MSL) {
                return ctx.getString(MapAppStrings.altRefMsl)
            }
            // Reached when the first check fails; this preference alone can still select the MSL
            // label.
            if (this.getBoolean("pkey_ts_alts_in_msl", false)) {
                return ctx.getString(MapAppStrings.altRefMsl)
            }
            return ctx.getString(MapAppStrings.altRefDefault)
        }
    }

    /**
     * Gives text of the form "<altitude string> (<reference label>)", where the label comes from
     * the altitude's own reference.
     */
    fun altitudeText(ctx: Context, altitude: Altitude): String {
        return "${ctx.getString(AppStrings.altitude)} (" + altitude.getReference().getLabel(ctx) + ")"
    }
}
