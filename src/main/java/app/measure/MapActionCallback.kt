package app.measure

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.R

/**
 * The map's tools (search key or its menu entry): add a waypoint, measure, choose an area to cache, or calculate a
 * route from the map centre. Picking one ends this mode and starts that tool.
 */
class MapActionCallback(private val activity: MapActivity) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.setTitle(R.string.map_tools)
        menu.add(Menu.NONE, ITEM_WAYPOINT, Menu.NONE, R.string.map_tool_waypoint)
        menu.add(Menu.NONE, ITEM_MEASURE, Menu.NONE, R.string.map_tool_measure)
        menu.add(Menu.NONE, ITEM_CACHE, Menu.NONE, R.string.map_tool_cache)
        if (activity.gestureHandler?.canStartRouting() == true) menu.add(Menu.NONE, ITEM_ROUTE, Menu.NONE, R.string.map_tool_route)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val handler = activity.gestureHandler ?: return false
        mode.finish()
        when (item.itemId) {
            ITEM_WAYPOINT -> handler.startAddWaypointMode()
            ITEM_MEASURE -> handler.startWaypointEditor()
            ITEM_CACHE -> handler.startTrimActionMode()
            ITEM_ROUTE -> handler.startRouteFromPoint(activity.mapView.getMapCenter(), true)
            else -> return false
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.gestureHandler?.mapActionMode = null
    }

    private companion object {
        const val ITEM_WAYPOINT = 1
        const val ITEM_MEASURE = 2
        const val ITEM_CACHE = 3
        const val ITEM_ROUTE = 4
    }
}
