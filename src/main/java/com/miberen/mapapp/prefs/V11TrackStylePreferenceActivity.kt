package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** How stored tracks are drawn on the map. */
class V11TrackStylePreferenceActivity : BasePreferenceActivity(R.xml.track_style)
