package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import settings.BasePreferenceFragment

/**
 * The app's options. The cache folder entry shows the current folder and, on the options screen, opens
 * the folder choice.
 */
class V11OptionsFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        setupPreferenceScreen(preferenceScreen)
        findPreference<Preference>("pref_cache_root")?.setOnPreferenceClickListener {
            // on the options screen its own folder choice, elsewhere (the map's settings dialog) the cache-root screen
            (activity as? V11OptionsActivity)?.showSelectCacheDialog()
                ?: startActivity(Intent(requireContext(), CacheRootSelectionActivity::class.java))
            true
        }
    }

    override fun onResume() {
        super.onResume()
        findPreference<Preference>("pref_cache_root")?.summary =
            getSharedPreferences().getString("sdcard.cache.root", null)
    }
}
