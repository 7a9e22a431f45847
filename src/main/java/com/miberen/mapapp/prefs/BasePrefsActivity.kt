package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.miberen.mapapp.BaseActivity

/**
 * A screen showing one preference fragment, tagged "pref_frag". After a re-creation the fragment manager
 * restores the fragment, so [fragment] is only added on the first start.
 */
open class BasePrefsActivity(private val fragment: PreferenceFragmentCompat) : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportFragmentManager.findFragmentByTag("pref_frag") == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, "pref_frag")
                .commit()
        }
    }
}
