package com.miberen.mapapp.prefs

import settings.BasePreferenceFragment

/** A screen showing the preferences of one preference XML. */
open class BasePreferenceActivity(xmlRes: Int) : BasePrefsActivity(BasePreferenceFragment.newInstance(xmlRes))
