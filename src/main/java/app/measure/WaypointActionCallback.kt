/*
 * The mode it was created with is kept in mode so that refresh can retitle it later. refresh,
 * selectWaypoint and selectWaypoints may be called from outside while the mode is open. Once
 * onDestroyActionMode clears mode, a refresh no longer changes any title.
 */
package app.measure

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.routes.WaypointDatabase
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.R
import model.Waypoint
import res.AppStrings

/**
 * Adding a waypoint: a cross marks the map centre (overlay 105), the title shows its coordinates, Add stores a
 * waypoint there and opens its sheet. A waypoint picked meanwhile ([selectWaypoint]) moves the centre onto it.
 */
class WaypointActionCallback(private val activity: MapActivity) : ActionMode.Callback {

    private val mapView get() = activity.mapView
    private var mode: ActionMode? = null

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        this.mode = mode
        activity.getOverlayManager(-1)?.getOrCreateOverlay(105)
        menu.add(Menu.NONE, ITEM_ADD, Menu.NONE, R.string.map_tool_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        refresh()
        mapView.redraw()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != ITEM_ADD) return false
        // When checkTrialAndNotify returns true, the click is consumed with the mode still open
        // and nothing stored.
        if (MapAppUtils.checkTrialAndNotify(activity)) return true
        val centre = mapView.getMapCenter()
        val db = WaypointDatabase.getInstance(activity)
        // The name is the default name made unique against stored names; the time is the current
        // epoch milliseconds.
        val wp = Waypoint(db.createUniqueName(activity.getString(AppStrings.waypointDefaultName)), centre.latitude, centre.longitude, System.currentTimeMillis())
        val id = db.insertWaypoint(wp, true)
        mode.finish()
        // An id of -1 means the insert failed. The mode is closed either way, but no marker or
        // sheet appears.
        if (id != -1L) {
            activity.getOverlayManager(-1)?.addWaypoint(activity, id)
            activity.gestureHandler?.showFeatureSheet(id)
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        this.mode = null
        activity.getOverlayManager(-1)?.removeOverlay(105)
        activity.gestureHandler?.selectionActionMode = null
        mapView.redraw()
    }

    /** Shows the centre's coordinates in the current format. */
    fun refresh() {
        val centre = mapView.getMapCenter()
        // mode is null after onDestroyActionMode, so a late call only reads the centre.
        mode?.title = CoordFormatFactory.formatterFromDefaults(activity).formatPoint(centre)
    }

    fun selectWaypoint(id: Long) {
        // An unknown id leaves the map where it is.
        val wp = WaypointDatabase.getInstance(activity).getWaypoint(id) ?: return
        mapView.moveMap(wp.latitude, wp.longitude)
        refresh()
    }

    fun selectWaypoints(ids: LongArray) {
        // Only the first id is used, and an empty array does nothing.
        ids.firstOrNull()?.let { selectWaypoint(it) }
    }

    private companion object {
        const val ITEM_ADD = 1
    }
}
