/*
 * Supplies the measurement tracks to the generic list base: the items, their labels, their detail
 * lines and the empty text. It also handles taps and long-press menus. A tap either returns the
 * track id to the caller or opens the main activity in measurement view. Delete runs on the IO
 * dispatcher and then calls `refresh()` on the main thread.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import app.routes.TrackStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Track

/**
 * The saved measurements (paths and areas), newest first. Opened for a result (from the measure
 * tool), a tap returns the measurement's id as "measure_info_id"; otherwise it shows it on the map.
 * Long-press to show or delete.
 */
class ShapeGridFragment : BaseFragment<Track>() {

    override fun loadItems(ctx: Context): List<Track> = TrackStorage.getInstance(ctx).getAll()

    /**
     * A track with no name shows an empty label.
     */
    override fun itemLabel(item: Track): String = item.info.name ?: ""

    override fun itemDetails(item: Track): String {
        val ctx = requireContext()
        // Any type code other than the area code is labelled as a path.
        val type = ctx.getString(if (item.type == Track.RouteType.AREA.code) R.string.measure_area else R.string.measure_path)
        val date = DateFormat.getDateFormat(ctx).format(item.info.time)
        // A blank or missing description is dropped, giving "type · date" instead of "type · date
        // · description".
        return listOfNotNull(type, date, item.info.description?.takeIf { it.isNotBlank() }).joinToString(" · ")
    }

    override fun emptyText() = R.string.noMeasurements

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Long-pressing a row calls `onCreateContextMenu` below.
        registerForContextMenu(listView)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ -> pick(items[pos]) }
    }

    private fun pick(track: Track) {
        val act = activity ?: return
        // `callingActivity` is non-null only when this screen was started for a result.
        if (act.callingActivity != null) {
            act.setResult(Activity.RESULT_OK, Intent().putExtra("measure_info_id", track.info.id))
            act.finish()
        } else {
            showOnMap(track)
        }
    }

    private fun showOnMap(track: Track) {
        val ctx = requireContext()
        startActivity(Intent(ctx, MapAppSpecificsProvider.getInstance(ctx).getMainActivityClass()).apply {
            action = Intent.ACTION_VIEW
            // Without `CLEAR_TOP`, only an instance already at the top of the task is reused.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "measurement")
            putExtra("measure_info_id", track.info.id)
        })
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // `listView` is the only view registered here, so the menu info comes from its adapter.
        val pos = (menuInfo as AdapterView.AdapterContextMenuInfo).position
        menu.setHeaderTitle(items[pos].info.name)
        menu.add(0, MENU_SHOW, 0, R.string.show_on_map)
        menu.add(0, MENU_DELETE, 0, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Menus without adapter info are not handled here.
        val info = item.menuInfo as? AdapterView.AdapterContextMenuInfo ?: return false
        val track = items[info.position]
        when (item.itemId) {
            MENU_SHOW -> showOnMap(track)
            MENU_DELETE -> {
                // The application context is captured before the coroutine starts, so it does not
                // depend on the fragment still being attached.
                val ctx = requireContext().applicationContext
                // If the view is destroyed, this coroutine is cancelled and `refresh()` does not
                // run.
                viewLifecycleOwner.lifecycleScope.launch {
                    withContext(Dispatchers.IO) { TrackStorage.getInstance(ctx).delete(track.info.id) }
                    refresh()
                }
            }
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    /**
     * Both items use group 0, so the two ids only need to differ from each other.
     */
    private companion object {
        const val MENU_SHOW = 1
        const val MENU_DELETE = 2
    }
}
