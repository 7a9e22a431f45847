/*
 * Gives colour resource ids names that drawing code refers to. Each constant is an id, not a
 * colour value, so it must be resolved through a Context.
 */
package com.miberen.mapapp

/** Colours of tracks, routes, measuring lines and the download progress. */
object AppColors {
    /**
     * trackDefault and trackColor0 name the same resource.
     */
    const val trackDefault = R.color.trackColor
    const val trackColor0 = R.color.trackColor
    const val trackColor1 = R.color.trackColor1
    const val trackColor2 = R.color.trackColor2
    const val trackColor3 = R.color.trackColor3
    const val liveTrackDefault = R.color.liveTrackColor
    const val routeDefault = R.color.routeColor
    const val locOverlayDefault = R.color.locOverlayLineColor
    const val base = R.color.measure_base
    const val secondary = R.color.measure_secondary
    const val tertiary = R.color.measure_tertiary
    const val accent = R.color.measure_accent
    const val main = R.color.measure_main
    const val dim = R.color.measure_dim
    const val alt = R.color.measure_alt
    const val alt2 = R.color.measure_alt2
    const val remain = R.color.download_remain
}
