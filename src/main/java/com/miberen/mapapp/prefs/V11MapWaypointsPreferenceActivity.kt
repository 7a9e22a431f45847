package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** How waypoints are shown on the map. */
class V11MapWaypointsPreferenceActivity : BasePreferenceActivity(R.xml.map_waypoints_style)
