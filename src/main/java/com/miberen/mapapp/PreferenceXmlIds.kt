package com.miberen.mapapp

/** Preference screens by the names the code uses. */
object PreferenceXmlIds {
    const val route_style = R.xml.route_style
    const val route_nav_style = R.xml.route_nav_style
    /** The tablet options show the same screen as the phone options. */
    const val V11_tabletOptionsPrefs = R.xml.preferences
}
