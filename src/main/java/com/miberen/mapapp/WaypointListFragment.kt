/*
 * Lists the stored waypoints sorted by name regardless of case, with their formatted coordinates
 * as details. A tap goes to pick. When the screen was started for a result inside
 * WaypointListFragmentActivity, pick returns the waypoint to the caller; otherwise it shows the
 * waypoint on the map. The context menu offers the same map view and a delete. The delete runs on
 * the IO dispatcher, and the list is refreshed afterwards.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import app.routes.WaypointDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Waypoint

/**
 * The stored waypoints by name. Opened for a result, a tap returns the waypoint to the caller;
 * otherwise it shows the waypoint on the map. Long-press to delete.
 */
class WaypointListFragment : BaseFragment<Waypoint>() {

    /**
     * Lazy, because requireContext only works once the fragment is attached; the formatter is
     * built on first use.
     */
    private val coordFormat by lazy { CoordFormatFactory.getFormatter(requireContext()) }

    override fun loadItems(ctx: Context): List<Waypoint> =
        WaypointDatabase.getInstance(ctx).query(null, null, "name COLLATE NOCASE ASC", null)

    /**
     * A waypoint without a name gets an empty label rather than null.
     */
    override fun itemLabel(item: Waypoint): String = item.name ?: ""

    override fun itemDetails(item: Waypoint): String = coordFormat.formatLatLon(item.latitude, item.longitude, ", ")

    override fun emptyText() = R.string.noWaypoints

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerForContextMenu(listView)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ -> pick(items[pos]) }
    }

    private fun pick(wp: Waypoint) {
        val act = activity ?: return
        // callingActivity is non-null only when the activity was started for a result, so the same
        // activity opened normally still shows the map.
        if (act.callingActivity != null && act is WaypointListFragmentActivity) {
            act.returnSelectedWaypoint(wp)
        } else {
            showOnMap(wp)
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val pos = (menuInfo as AdapterView.AdapterContextMenuInfo).position
        menu.setHeaderTitle(items[pos].name)
        menu.add(0, MENU_SHOW, 0, R.string.show_on_map)
        menu.add(0, MENU_DELETE, 0, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Returns false, leaving the item unhandled, when the menu info is of another kind or the
        // position is past the end of items.
        val info = item.menuInfo as? AdapterView.AdapterContextMenuInfo ?: return false
        val wp = items.getOrNull(info.position) ?: return false
        when (item.itemId) {
            MENU_SHOW -> showOnMap(wp)
            MENU_DELETE -> {
                // The application context is captured so the background delete does not hold on to
                // the fragment's context.
                val ctx = requireContext().applicationContext
                // Tied to the view lifecycle, so if the view is destroyed the coroutine is
                // cancelled and refresh is not reached.
                viewLifecycleOwner.lifecycleScope.launch {
                    withContext(Dispatchers.IO) { WaypointDatabase.getInstance(ctx).delete(wp.id) }
                    refresh()
                }
            }
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    /**
     * Wraps the single id in a one-element long array, the form the three-argument showOnMap
     * takes.
     */
    private fun showOnMap(wp: Waypoint) = showOnMap("com.miberen.view.wpoints_ids", "wps_ids", longArrayOf(wp.id))

    private companion object {
        // Item ids that onContextItemSelected tells apart; both use group 0 and order 0.
        const val MENU_SHOW = 1
        const val MENU_DELETE = 2
    }
}
