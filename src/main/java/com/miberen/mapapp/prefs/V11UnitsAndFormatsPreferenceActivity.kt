/*
 * Loads the whole main preference XML, then keeps only its top-level entry keyed "units_formats".
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.R

/** The units and coordinate-format settings alone, the "units_formats" part of the options. */
class V11UnitsAndFormatsPreferenceActivity : BasePrefsActivity(UnitsAndFormatsFragment()) {

    class UnitsAndFormatsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            val screen = preferenceScreen
            // Walks backwards so that removing an entry does not shift the indexes still to visit.
            // Only top-level entries are checked, so anything nested under another key goes with
            // its parent.
            for (i in screen.preferenceCount - 1 downTo 0) {
                val pref = screen.getPreference(i)
                if (pref.key != "units_formats") screen.removePreference(pref)
            }
        }
    }
}
