package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.ActionMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.routes.WaypointDatabase
import app.util.LocationProvider
import com.miberen.mapapp.ui.WaypointListAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Waypoint

/**
 * The stored waypoints, newest first, with their distance from the last known location. Hosted by
 * [WaypointListFragmentActivity] it picks: a tap returns that waypoint, a long press selects several
 * to return together. Elsewhere a tap shows the waypoint on the map.
 */
class WaypointListFragment : Fragment() {

    private val waypoints = ArrayList<Waypoint>()
    private lateinit var listView: ListView
    private lateinit var adapter: WaypointListAdapter

    private val picker get() = activity as? WaypointListFragmentActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        adapter = WaypointListAdapter(ctx, inflater, waypoints)
        listView = ListView(ctx).apply { adapter = this@WaypointListFragment.adapter }
        val empty = TextView(ctx).apply {
            setText(R.string.noWaypoints)
            gravity = Gravity.CENTER
        }
        listView.emptyView = empty
        listView.setOnItemClickListener { _, _, pos, _ -> onWaypointClicked(waypoints[pos]) }
        if (picker != null) {
            listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
            listView.setMultiChoiceModeListener(multiPick)
        }
        return FrameLayout(ctx).apply {
            addView(listView)
            addView(empty)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refresh()
    }

    override fun onResume() {
        super.onResume()
        if (ListRefreshFlags.WAYPOINTS.consumeRefreshNeeded() && view != null) refresh()
    }

    /** Reloads the waypoints and their distances from the last known location. */
    fun refresh() {
        val ctx = requireContext().applicationContext
        val here: Location? = LocationProvider.getLastKnownLocation(ctx)
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                WaypointDatabase.getInstance(ctx).query(null, null, "time DESC", null).onEach { wp ->
                    here?.let { wp.putExtra("length", it.distanceTo(wp.location)) }
                }
            }
            waypoints.clear()
            waypoints.addAll(loaded)
            adapter.setCurrentLocation(here)
            adapter.notifyDataSetChanged()
        }
    }

    private fun onWaypointClicked(wp: Waypoint) {
        val host = picker
        if (host != null) {
            host.returnSelectedWaypoint(wp)
            return
        }
        val ctx = requireContext()
        startActivity(Intent(ctx, MapAppSpecificsProvider.getInstance(ctx).getMainActivityClass()).apply {
            action = Intent.ACTION_VIEW
            putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            putExtra("wps_ids", longArrayOf(wp.id))
        })
    }

    private val multiPick = object : AbsListView.MultiChoiceModeListener {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, MENU_DONE, 0, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }

        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
            mode.title = listView.checkedItemCount.toString()
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId != MENU_DONE) return false
            val checked = listView.checkedItemPositions
            val selected = ArrayList(waypoints.filterIndexed { i, _ -> checked[i] })
            mode.finish()
            picker?.returnSelectedWaypoints(selected)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {}
    }

    private companion object {
        const val MENU_DONE = 1
    }
}
