/*
 * Handles slide, open, close and state events from the activity's navigation and legend drawers.
 * Navigation drawer events are passed to the ActionBarDrawerToggle so the toggle follows that
 * drawer, while legend events go only to the legend fragment. On its first opening, the legend is
 * registered as a listener on settings, routes and tracks, and the activity's legendAttached flag
 * keeps that from being repeated. After that it is notified each time it opens. When the
 * navigation drawer closes, the activity's pending action runs and is then cleared.
 */
package com.miberen.mapapp

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout

class DrawerStateListener(
    private val toggle: ActionBarDrawerToggle,
    private val activity: MapActivity
) : DrawerLayout.DrawerListener {

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // Only navigation drawer slides move the toggle, and legend slides are ignored.
        if (drawerView.id != ViewIds.navigationDrawer) return
        toggle.onDrawerSlide(drawerView, slideOffset)
    }

    override fun onDrawerOpened(drawerView: View) {
        if (activity.isFinishing) {
            return
        }

        when (drawerView.id) {
            ViewIds.navigationDrawer -> {
                toggle.onDrawerOpened(drawerView)
                activity.navigationDrawerFragment?.clearState()
            }

            ViewIds.legendDrawer -> {
                activity.legendFragment?.let {
                    // register the legend as listener only once
                    if (!activity.legendAttached) {
                        activity.settings.addListener(activity.legendFragment!!)
                        activity.getRouteManager().addListener(activity.legendFragment!!)
                        activity.getTrackStore().addListener(activity.legendFragment!!)
                        // legendAttached marks that the legend's listeners are in place.
                        activity.legendAttached = true
                    }
                    activity.legendFragment!!.onLegendOpened()
                }
            }
        }
    }

    override fun onDrawerClosed(drawerView: View) {
        when (drawerView.id) {
            ViewIds.navigationDrawer -> {
                toggle.onDrawerClosed(drawerView)
                // The deferred action runs only once the drawer has fully closed, and clearing it
                // afterwards makes it run only once.
                activity.pendingAction?.run()
                activity.pendingAction = null
            }

            ViewIds.legendDrawer -> {
                activity.legendFragment?.onLegendClosed()

            }
        }

    }

    override fun onDrawerStateChanged(newState: Int) {
        toggle.onDrawerStateChanged(newState)
    }
}
