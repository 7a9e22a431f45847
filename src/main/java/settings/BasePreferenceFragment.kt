/*
 * Base preference screen that can load its XML from an argument and give list and text preferences
 * a summary showing their value. Without the argument, onCreatePreferences loads nothing, and a
 * subclass supplies its own screen.
 */
package settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager

/**
 * Base of the app's preference screens. Without an override it shows the preference XML given in the
 * argument [ARG_XML].
 */
open class BasePreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // getInt gives 0 for a missing key, and 0 is treated as no XML.
        val xml = arguments?.getInt(ARG_XML) ?: 0
        if (xml != 0) {
            setPreferencesFromResource(xml, rootKey)
            // Summaries are set up only after the XML is inflated, because the tree is empty
            // before that.
            setupPreferenceScreen(preferenceScreen)
        }
    }

    /**
     * Uses the preference manager's store if it has one, else the app's default preferences.
     */
    fun getSharedPreferences(): SharedPreferences =
        preferenceManager.sharedPreferences ?: PreferenceManager.getDefaultSharedPreferences(requireContext())

    /** Lists and text fields in [group] and its sub-groups show their current value as summary. */
    fun setupPreferenceScreen(group: PreferenceGroup) {
        // Recursion reaches nested groups; a summary provider that is already set is kept.
        for (i in 0 until group.preferenceCount) {
            when (val pref = group.getPreference(i)) {
                is PreferenceGroup -> setupPreferenceScreen(pref)
                is ListPreference ->
                    if (pref.summaryProvider == null) pref.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                is EditTextPreference ->
                    if (pref.summaryProvider == null) pref.summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            }
        }
    }

    companion object {
        const val ARG_XML = "xml"

        /**
         * Puts the XML id under ARG_XML, the key onCreatePreferences reads.
         */
        fun newInstance(xmlRes: Int): BasePreferenceFragment = BasePreferenceFragment().apply {
            arguments = Bundle().apply { putInt(ARG_XML, xmlRes) }
        }
    }
}
