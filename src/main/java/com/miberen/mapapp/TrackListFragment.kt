/*
 * Lists the tracks that AppDatabase returns, each labelled by its name and described by its date,
 * short distance and, if it has one, its duration. A tap and the context menu's show item both
 * open the track on the map through showOnMap. The delete item removes the track on the IO
 * dispatcher and then reloads the list.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import app.routes.AppDatabase
import app.util.UnitFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.TrackInfo

/** The recorded tracks, newest first: a tap shows the track on the map; long-press to delete. */
class TrackListFragment : BaseFragment<TrackInfo>() {

    override fun loadItems(ctx: Context): List<TrackInfo> = AppDatabase.getInstance(ctx).getTracks()

    override fun itemLabel(item: TrackInfo): String = item.name ?: ""

    override fun itemDetails(item: TrackInfo): String {
        val ctx = requireContext()
        val parts = arrayListOf(DateFormat.getDateFormat(ctx).format(item.time),
            UnitFormatter.formatShortDistance(item.length, null).formatWithUnit(ctx))
        // The details read date · distance · duration, or just date · distance when the track has
        // no duration.
        if (item.hasDuration()) parts.add(UnitFormatter.formatDurationText(item.duration))
        return parts.joinToString(" · ")
    }

    override fun emptyText() = R.string.noTracks

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This makes a long-press on a row call onCreateContextMenu, which builds the show and
        // delete items.
        registerForContextMenu(listView)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ -> showOnMap(items[pos]) }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val pos = (menuInfo as AdapterView.AdapterContextMenuInfo).position
        menu.setHeaderTitle(items[pos].name)
        menu.add(0, MENU_SHOW, 0, R.string.show_on_map)
        menu.add(0, MENU_DELETE, 0, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Returns false when the item has no list position, or when the position lies outside
        // items after a reload.
        val info = item.menuInfo as? AdapterView.AdapterContextMenuInfo ?: return false
        val track = items.getOrNull(info.position) ?: return false
        when (item.itemId) {
            MENU_SHOW -> showOnMap(track)
            MENU_DELETE -> {
                // The application context is taken here so the database call does not use the
                // fragment's own context.
                val ctx = requireContext().applicationContext
                viewLifecycleOwner.lifecycleScope.launch {
                    withContext(Dispatchers.IO) { AppDatabase.getInstance(ctx).deleteTracks(longArrayOf(track.id)) }
                    // Runs on the view lifecycle scope's main dispatcher once the delete has
                    // finished.
                    refresh()
                }
            }
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    private fun showOnMap(track: TrackInfo) = showOnMap("com.miberen.view.tracks", "trackIds", longArrayOf(track.id))

    private companion object {
        const val MENU_SHOW = 1
        const val MENU_DELETE = 2
    }
}
