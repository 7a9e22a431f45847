package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** The marker placed on the map: its text size and what it shows. */
class V11MapMarkerPreferenceActivity : BasePreferenceActivity(R.xml.map_marker_style)
