/*
 * Maps short constant names to the drawable resource ids of the map screen's menu and status
 * icons.
 */
package com.miberen.mapapp

/** Icons of the map screen's menu. */
object DrawableIds {
    const val backIcon = R.drawable.backIcon
    const val ic_layers = R.drawable.ic_layers
    const val ic_pause_resume = R.drawable.ic_pause_resume
    const val ic_last_position = R.drawable.ic_last_position
    const val noData = R.drawable.status_no_data
    const val loading = R.drawable.status_loading
}
