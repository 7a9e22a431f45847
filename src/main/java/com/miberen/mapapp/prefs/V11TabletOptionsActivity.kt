package com.miberen.mapapp.prefs

import com.miberen.mapapp.PreferenceXmlIds

/**
 * Preferences to define the layout for a tablet size device.
 */
class V11TabletOptionsActivity : BasePreferenceActivity(PreferenceXmlIds.V11_tabletOptionsPrefs)
