package com.miberen.mapapp

/** Preference screens of the style and tablet settings. */
object PreferenceXmlIds {
    const val route_style = R.xml.route_style
    const val route_nav_style = R.xml.route_nav_style
    const val V11_tabletOptionsPrefs = R.xml.v11_tablet_options_prefs
}
