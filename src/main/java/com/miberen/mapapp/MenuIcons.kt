/*
 * Picks the tracking menu item's drawable from the tracking state.
 */
package com.miberen.mapapp

import androidx.annotation.DrawableRes
import app.util.MenuFlags

/** Icons of the tracking menu item, chosen by the tracking state bits. */
object MenuIcons {
    /**
     * The first matching check wins: with 2048 and 128 both set, the result is ic_tracking_nav;
     * with none set, ic_tracking_idle.
     */
    @DrawableRes
    fun getTrackingIcon(trackingState: Int): Int = when {
        MenuFlags.isSet(trackingState, 2048) -> R.drawable.ic_tracking_nav
        MenuFlags.isSet(trackingState, 1024) -> R.drawable.ic_tracking_route
        MenuFlags.isSet(trackingState, 512) -> R.drawable.ic_tracking_goto
        MenuFlags.isSet(trackingState, 128) -> R.drawable.ic_tracking_rec
        MenuFlags.isSet(trackingState, 4096) -> R.drawable.ic_tracking_locate
        else -> R.drawable.ic_tracking_idle
    }
}
