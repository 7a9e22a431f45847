/*
 * Lists the stored routes from RouteStore and edits them. A tap or a long press on a row opens the
 * same context menu, whose actions run on the IO dispatcher and then reload the list. Renaming
 * goes out to an InputDialog that carries the route id and comes back through onDataReceived. The
 * options menu starts a document picker whose result onActivityResult imports.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.routes.RouteStore
import app.util.FragmentNavigator
import app.util.UnitFormatter
import app.util.logError
import dialogs.InputDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.RouteInfo

/**
 * The stored routes: tap or long-press for rename, copy, reverse and delete; the menu imports a
 * GPX, KML, KMZ or TCX file as a new route.
 */
class MapListFragment : BaseFragment<RouteInfo>(), InputDialog.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the import item never appears.
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    /**
     * The SQL order clause sorts names ignoring case; group rows are dropped afterwards, so they
     * never get a list position.
     */
    override fun loadItems(ctx: Context): List<RouteInfo> =
        RouteStore.getInstance(ctx).queryRoutes(null, null, "name COLLATE NOCASE ASC", null).filter { !it.isGroup }

    override fun itemLabel(item: RouteInfo): String = item.name ?: ""

    /**
     * E.g. a route with 12 points reads as its short distance with unit, " · ", then the
     * routePoints plural for 12.
     */
    override fun itemDetails(item: RouteInfo): String =
        UnitFormatter.formatShortDistance(item.distance, null).formatWithUnit(requireContext()) + " · " +
            resources.getQuantityString(R.plurals.routePoints, item.points, item.points)

    override fun emptyText() = R.string.noRoutes

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerForContextMenu(listView)
        // The observer lives as long as the view; any change reported on the bus reloads the list.
        MapAppEventBus.routesListChanged.observe(viewLifecycleOwner) { refresh() }
        // Opening the menu from the row lets the list build an AdapterContextMenuInfo with that
        // row's position, which onCreateContextMenu casts.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, row, _, _ -> requireActivity().openContextMenu(row) }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val pos = (menuInfo as AdapterView.AdapterContextMenuInfo).position
        menu.setHeaderTitle(items[pos].name)
        menu.add(0, MENU_RENAME, 0, R.string.rename)
        menu.add(0, MENU_COPY, 0, R.string.copy)
        menu.add(0, MENU_REVERSE, 0, R.string.reverseRoute)
        menu.add(0, MENU_DELETE, 0, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // A position past the end of items, e.g. after the list shrank while the menu was open,
        // returns false.
        val info = item.menuInfo as? AdapterView.AdapterContextMenuInfo ?: return false
        val route = items.getOrNull(info.position) ?: return false
        when (item.itemId) {
            MENU_RENAME -> rename(route)
            MENU_COPY -> update { it.copyRoute(route.id, false) }
            MENU_REVERSE -> update { it.copyRoute(route.id, true) }
            MENU_DELETE -> update { it.deleteRoutes(longArrayOf(route.id)) }
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    private fun rename(route: RouteInfo) {
        // Two fields are prefilled with name and description, and the route id goes in extras so
        // the answer can be matched to its route.
        val dlg = InputDialog()
        dlg.arguments = Bundle().apply {
            putString("title", getString(R.string.rename))
            putStringArray("text.hints", arrayOf(getString(R.string.name), getString(R.string.description)))
            putStringArray("text.sugs", arrayOf(route.name, route.desc))
            putBundle("extras", Bundle().apply { putLong("routeId", route.id) })
            putInt("action", ACTION_RENAME)
        }
        @Suppress("DEPRECATION")
        dlg.setTargetFragment(this, ACTION_RENAME)
        FragmentNavigator.show(this, dlg)
    }

    override fun onDataReceived(reqCode: Int, values: Array<String>, extra: Bundle) {
        // An empty name is dropped, so "" leaves the route unchanged, while a name of only spaces
        // passes.
        if (reqCode != ACTION_RENAME || values.firstOrNull().isNullOrEmpty()) return
        // The route is found by id, not position, because the list may have been reloaded while
        // the dialog was open; if it is gone, nothing happens.
        val route = items.firstOrNull { it.id == extra.getLong("routeId", -1L) } ?: return
        update {
            route.name = values[0]
            // A blank or missing description is stored as null, e.g. "  " becomes null.
            route.desc = values.getOrNull(1)?.ifBlank { null }
            it.updateRouteInfo(route)
        }
    }

    /** Runs [change] on the store off the main thread, then reloads the list. */
    private fun update(change: (RouteStore) -> Unit) {
        // The application context is taken up front because the fragment may detach during the IO
        // work; the coroutine ends with the view, and refresh runs back on the main thread.
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { change(RouteStore.getInstance(ctx)) }
            refresh()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, MENU_IMPORT, 0, R.string.importFile).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_IMPORT) return super.onOptionsItemSelected(item)
        // Any MIME type is allowed; whether the file can be read is left to importFile.
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        @Suppress("DEPRECATION")
        startActivityForResult(pick, REQUEST_IMPORT)
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, another request code or a result without a URI does nothing.
        if (requestCode != REQUEST_IMPORT || resultCode != Activity.RESULT_OK || uri == null) return
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                try {
                    // A null result counts as an unsupported file; the block yields an error text,
                    // or null on success.
                    RouteStore.getInstance(ctx).importFile(ctx, null, uri, null, null, null)
                        ?: return@withContext getString(R.string.importUnsupported)
                    null
                } catch (e: Exception) {
                    logError(e)
                    // The exception is logged and its message is shown, or the unsupported text if
                    // it has none.
                    e.localizedMessage ?: getString(R.string.importUnsupported)
                }
            }
            if (error != null) Toast.makeText(ctx, error, Toast.LENGTH_LONG).show()
            refresh()
        }
    }

    /**
     * The menu ids separate the items in the two item handlers; the other two values are the
     * request codes the result callbacks check.
     */
    private companion object {
        const val MENU_RENAME = 1
        const val MENU_COPY = 2
        const val MENU_REVERSE = 3
        const val MENU_DELETE = 4
        const val MENU_IMPORT = 5
        const val ACTION_RENAME = 3101
        const val REQUEST_IMPORT = 3102
    }
}
