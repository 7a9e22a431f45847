/*
 * Shows the stored cached-map downloads in a selectable grid and lets the user act on one selected
 * entry through a contextual action mode. Entries are loaded off the main thread from the download
 * database and wrapped in a new CachedMapsAdapter. Selection flows from the adapter into
 * onItemSelectionChanged, which starts or updates ActionCallback; its menu actions open dialogs,
 * activities or long-running tasks. Dialog answers come back through the MessageDialog and
 * input-dialog callbacks, told apart by action codes. onResume registers the fragment as the
 * database listener and creates longTaskHelper, and onPause undoes both, so the helper exists only
 * after the first onResume.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.lrt.LongRunningTaskHelper
import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.lrt.TaskProgressDialogFragment
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import common.R as CommonR
import app.waypoint.ui.MessageDialog
import dialogs.InputDialog as EditTextDialogFragment
import geo.BoundingBox as BBox
import geo.GeoPoint
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.text.DecimalFormat
import java.util.HashMap
import java.util.HashSet
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.CacheMapDatabase as BulkDownloadManager
import app.routes.LayerManager
import cachemap.CacheMapAreaTask as CacheMapTask
import tasks.CacheMapTrackOrRouteTask
import tasks.DeleteCachedTilesTask
import cachemap.DownloadTask as LongRunningTask
import tasks.RemoveBulkDownloadsTask
import app.util.ActivityUtil as ActivityUtils
import utils.DialogUtils
import app.util.RoutingInstruction as DownloadChecker
import app.util.ExceptionMessages as ExceptionUtils
import app.util.FileUtils
import app.util.Logger as LogUtils
import app.util.StorageUtils
import app.util.DateTimeFormatHelper.Companion as TimeFormatter
import app.util.UnitFormatter
import app.util.ViewUtils

/**
 * Fragment that holds the cached maps
 */
class CachedMapsFragment : Fragment(), SelectableListAdapter.SelectionListener<BulkDownloadManager.CMI>,
    MessageDialog.DialogListener,
    EditTextDialogFragment.Listener, DataChangeListener, LongRunningTaskHelper.Callback {

    private lateinit var rootLayout: RelativeLayout
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Rebuilt in every onResume and unbound in onPause; because it is lateinit, any use before the
     * first onResume throws.
     */
    private lateinit var longTaskHelper: LongRunningTaskHelper
    /**
     * Null while nothing is loaded or the load returned no entries; every non-empty load in
     * reloadCachedMaps replaces it with a fresh instance.
     */
    private var adapter: CachedMapsAdapter? = null

    /**
     * Pixel size read from R.dimen.thumb_size in onCreateView.
     */
    private var thumbSize = 0

    /**
     * Non-null only while the contextual menu is shown; onDestroyActionMode and clearActionMode
     * reset it together with actionCallback.
     */
    private var actionMode: ActionMode? = null
    private var actionCallback: ActionCallback? = null
    /**
     * Mirrors the list's enabled flag as last set by setRefreshEnabled.
     */
    private var enabledState = true

    /**
     * Entry to select once the list has loaded, taken from the arguments or saved state; -1 means
     * none. reloadCachedMaps applies it once and then resets it to -1.
     */
    private var selectedBlkId = -1L

    /**
     * Ids checked in the adapter, replaced on every onItemSelectionChanged; the adapter is set up
     * with allowMultiple = false.
     */
    private var selectedIds: Set<Long> = HashSet()

    /**
     * Checks whether the given file is a map thumbnail.
     */
    private fun isThumbFile(file: File?): Boolean {
        // A null file is never treated as a thumbnail.
        if (file != null) {
            val name = file.name

            // Only the name prefix is checked, not the extension or the file contents.
            return name.startsWith("thumb_map_")
        }
        return false
    }

    /**
     * Builds and handles the contextual menu for the current selection. Every action uses only the
     * first id of selected, even though the field holds an array.
     */
    inner class ActionCallback : ActionMode.Callback {

        /**
         * Starts as a snapshot of selectedIds; onSelectionChanged overwrites it on each change, so
         * the handlers below see the current selection.
         */
        var selected: LongArray = selectedIds.toLongArray()

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The second argument of each add is the item id that onActionItemClicked switches on;
            // all items are shown as action buttons when there is room.
            menu.add(0, 5, 0, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 2, 0, R.string.coverage).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 6, 0, CommonR.string.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 1, 0, CommonR.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 4, 0, R.string.download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 3, 0, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning true after onSelectionChanged calls invalidate keeps the menu exactly as
            // built in onCreateActionMode.
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // With nothing selected there is no id to act on, so the click is reported as
            // unhandled.
            if (selected.isEmpty()) return false

            return when (item.itemId) {
                // Delete asks for confirmation with a checkbox that defaults to checked. The
                // target request code 1 makes the answer arrive in onCheckboxConfirmed with action
                // code 1.
                1 -> {
                    val frg = MessageDialog()
                    val b = Bundle()
                    b.putString("msg", getString(R.string.delete_cached_map_question))
                    b.putString("bt.pos.txt", getString(CommonR.string.delete))
                    b.putString("cb.text", getString(R.string.delete_tiles))
                    b.putBoolean("res.cb.state", true)
                    val returnData = Bundle()
                    // Only the first id is passed; onCheckboxConfirmed reads it back from this
                    // passthrough bundle under the same key.
                    returnData.putLong("com.miberen.mapapp.blkDlId", selected.first())
                    b.putParcelable("com.miberen.mapapp.ptbundle", returnData)

                    frg.arguments = b
                    frg.setTargetFragment(this@CachedMapsFragment, 1)

                    DialogUtils.showDialogFragment(this@CachedMapsFragment, frg, true)
                    true
                }

                // Opens the coverage screen for the first selected id.
                2 -> {
                    val intent = Intent(activity, CacheCoverageFragmentActivity::class.java)
                    intent.putExtra("_id", selected[0])
                    startActivity(intent)
                    true
                }

                // Rename pre-fills the current name. The !! calls throw if the fragment has no
                // activity or no stored info exists for the id.
                3 -> {
                    val context = this@CachedMapsFragment.activity!!
                    val blkMan = BulkDownloadManager.get(context)
                    val info = blkMan.getInfo(selected.first())!!

                    val rename = EditTextDialogFragment()
                    val b = Bundle()
                    b.putString("requestKey", "rename")
                    b.putString("name.sug", info.name)
                    b.putString("name.hint", getString(CommonR.string.name))
                    // The listener below reads itemIds back from the result bundle and renames
                    // only its first entry.
                    b.putLongArray("itemIds", selected)
                    rename.arguments = b

                    val fm = this@CachedMapsFragment.parentFragmentManager
                    // The listener is bound to viewLifecycleOwner, so it is removed when the view
                    // is destroyed. Registering again for the same key replaces the previous
                    // listener, so repeated renames do not stack callbacks.
                    fm.setFragmentResultListener("rename", viewLifecycleOwner) { key, bundle ->
                        when (key) {
                            "rename" -> {
                                // A missing name or an empty id list ends the callback without any
                                // change.
                                val name = bundle.getString("name") ?: return@setFragmentResultListener
                                val itemIds = bundle.getLongArray("itemIds")
                                if (itemIds == null || itemIds.isEmpty()) return@setFragmentResultListener

                                val cv = ContentValues()
                                cv.put("name", name.trim())
                                // Surrounding whitespace is trimmed from the new name before it is
                                // stored.
                                blkMan.update(itemIds[0], cv)
                            }
                        }
                    }

                    DialogUtils.showDialog(fm, rename, true)
                    true
                }

                // A download starts only when stored info exists, the activity is alive and
                // canStartDownload allows it for this id; otherwise the click is still reported as
                // handled.
                4 -> {
                    //download
                    val info = blkManager.getInfo(selected[0])
                    val ctx = activity
                    if (info != null && ctx != null && ActivityUtils.isAlive(ctx)) {
                        if (DownloadChecker.canStartDownload(ctx, info.id, 4)) {
                            onDownloadRequested(info)
                        }
                    }
                    true
                }

                // Show on map opens only entries that have a bounding box. The main activity class
                // comes from MapAppSpecificsProvider, and FLAG_ACTIVITY_SINGLE_TOP reuses an
                // instance already at the top of the stack.
                5 -> {
                    val info = blkManager.getInfo(selected[0])
                    if (info?.bbox != null) {
                        val main = MapAppSpecificsProvider.getInstance(requireContext())
                        val intent = Intent(activity, main.getMainActivityClass())
                        intent.action = "android.intent.action.VIEW"
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("com.miberen.view.what", "com.miberen.cached_layer")
                        intent.putExtra("blkDlId", info.id)
                        startActivity(intent)
                    }
                    true
                }

                // Opens the details screen for the first selected id.
                6 -> {
                    val intent = Intent(activity, CachedMapDetailsFragmentActivity::class.java)
                    intent.putExtra("blk_id", selected.first())
                    startActivity(intent)
                    true
                }

                7 -> {
                    activity?.let {
                        val helper = longTaskHelper
                        val task = RemoveBulkDownloadsTask(it, longArrayOf(selected[0]))
                        helper.startTask(it, parentFragmentManager, task)
                    }
                    true
                }

                else -> false
            }
        }

        /**
         * Runs both when the user closes the menu and when clearActionMode finishes it; clearing
         * the adapter selection here keeps the rows in step with the closed menu.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            adapter?.clearSelection()
            actionMode = null
            actionCallback = null
        }
    }

    /**
     * Resolved on first use from the application context; requireContext throws if the fragment is
     * detached at that moment.
     */
    private val blkManager by lazy { BulkDownloadManager.get(requireContext().applicationContext) }

    /**
     * Same lazy rule as blkManager: the first access needs an attached fragment.
     */
    private val layerManager by lazy { LayerManager.get(requireContext().applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments supply the initial selection. A saved state takes priority, and a saved state
        // without the key resets the selection to -1.
        selectedBlkId = arguments?.getLong("selected_blkDlId", -1L) ?: -1L

        if (savedInstanceState != null) {
            selectedBlkId = if (savedInstanceState.containsKey("selected_blkDlId"))
                savedInstanceState.getLong("selected_blkDlId") else -1L
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frg_cached_maps, container, false)
        thumbSize = resources.getDimensionPixelSize(R.dimen.thumb_size)
        rootLayout = v.findViewById(R.id.root_layout)
        viewSwitcher = v.findViewById(R.id.view_switcher)
        recyclerView = v.findViewById(android.R.id.list)
        // Two grid columns on large screens, one otherwise.
        recyclerView.layoutManager = GridLayoutManager(context, if (resources.getBoolean(CommonR.bool.is_large_screen)) 2 else 1)
        tvEmpty = v.findViewById<TextView>(android.R.id.empty).apply {
            setText(R.string.no_cached_maps)
        }

        return v
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = requireActivity()
        // Ids 1 and 2 both start a track-or-route caching task through longTaskHelper, differing
        // only in constructor arguments. 3 caches a fixed area for the layer stored in
        // preferences, and 5 deletes thumbnail files.
        when (item.itemId) {
            1 -> {
                val task = CacheMapTrackOrRouteTask(activity)
                longTaskHelper.startTask(activity, parentFragmentManager, task)
                return true
            }

            2 -> {
                val task = CacheMapTrackOrRouteTask(activity, 1, 1, 250)
                longTaskHelper.startTask(activity, parentFragmentManager, task)
                return true
            }

            3 -> {
                val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
                // -1 is the default when no layer id is stored; a null layer means the item is
                // handled without doing anything.
                val layer = layerManager.getTiledMapLayer(activity, prefs.getLong("map.layer.id", -1L))
                if (layer != null) {
                    val cacheTask = CacheMapTask(activity,
                            layer,
                            BBox(51.0, 7.0, 50.0, 6.0),
                            2, 16, 1f, -1L)
                    // When runTask reports success the progress dialog opens; otherwise a short
                    // toast says the task was not started.
                    if (longTaskHelper.runTask(cacheTask)) {
                        onTaskFinished(cacheTask)
                    } else {
                        Toast.makeText(requireContext(), R.string.task_not_started, Toast.LENGTH_SHORT).show()
                    }
                }
                return true
            }

            4 -> {
                try {
                    val sd = activity.getDatabasePath("bulkdownloads.db")
                    val dest = File("/mnt/shared/genymotion_shared", sd.name)
                    FileUtils.copy(sd, dest)
                } catch (e: IOException) {
                    LogUtils.logException(e)
                }
                return true
            }

            5 -> {
                val ctx = requireContext()
                val dir = StorageUtils.getThumbnailDir(ctx)
                // listFiles returns null if the directory is missing or unreadable, in which case
                // nothing is deleted and no toast is shown.
                val files = dir.listFiles(FileFilter { file -> isThumbFile(file) })
                if (files != null) {
                    files.forEach { it.delete() }
                    // The toast reports how many files matched the thumbnail prefix.
                    Toast.makeText(context, "${files.size} thumbs deleted", Toast.LENGTH_SHORT).show()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Reverses onResume: database callbacks stop and the task helper is unbound, so no events
        // reach the fragment while it is paused.
        super.onPause()
        val activity = requireActivity()
        BulkDownloadManager.get(activity).setListener(null)
        longTaskHelper.unbind()
    }

    override fun onResume() {
        super.onResume()

        val activity = requireActivity()
        BulkDownloadManager.get(activity).setListener(this@CachedMapsFragment)
        // A new helper is created on every resume with downloadListener for task events and this
        // fragment as the callback that receives onServiceConnected.
        longTaskHelper = LongRunningTaskHelper(activity, downloadListener, this@CachedMapsFragment)

        // Reloading on every resume picks up changes made while the fragment was paused.
        reloadCachedMaps()
    }

    private fun reloadCachedMaps() {
        // The query runs on Dispatchers.Default and the result is applied on the main thread. The
        // coroutine's scope is not tied to the fragment, so the code checks for a live activity
        // and an attached context before touching any views.
        CoroutineScope(Dispatchers.Main).launch {
            val res = withContext(Dispatchers.Default) {
                blkManager.getCachedItems()
            }
            if (ActivityUtils.isAlive(activity)) {
                val ctx = context ?: return@launch
                // Switches to the second child as soon as a result arrives, whether or not it is
                // empty.
                viewSwitcher.displayedChild = 1
                // A null or empty result clears the previous adapter and shows tvEmpty.
                if (!res.isNullOrEmpty()) {
                    val newAdapter = CachedMapsAdapter(ctx, res, this@CachedMapsFragment).apply {
                        selectionMode = SelectableListAdapter.SelectionMode.SingleClickSelect
                        allowMultiple = false
                    }
                    adapter = newAdapter
                    recyclerView.adapter = newAdapter
                    tvEmpty.visibility = View.GONE

                    // A pending selection is added to the new adapter and pushed through
                    // onItemSelectionChanged, so the action mode opens as if the user had picked
                    // the entry. Resetting it to -1 makes this happen only once.
                    if (selectedBlkId != -1L) {
                        newAdapter.selectedIds.add(selectedBlkId)
                        onItemSelectionChanged(setOf(selectedBlkId), null)
                        selectedBlkId = -1L
                    }
                } else {
                    adapter = null
                    recyclerView.adapter = null
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the first selected id is saved; onCreate reads it back into selectedBlkId, and the
        // next load applies it.
        if (selectedIds.isNotEmpty()) {
            outState.putLong("selected_blkDlId", selectedIds.first())
        }
    }

    override fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        // Action code 3 renames the first id, with the name trimmed, in the same way as the
        // fragment-result listener in ActionCallback.
        if (actionCode == 3 && itemIds != null && itemIds.isNotEmpty()) {
            val blkMan = BulkDownloadManager.get(requireContext())
            val cv = ContentValues()
            cv.put("name", name.trim())
            blkMan.update(itemIds[0], cv)
        }
    }

    override fun onCancelled(actionCode: Int) {}

    override fun onCheckboxCancelled(actionCode: Int) {}

    /**
     * Handles the delete confirmation sent with action code 1. An unchecked box calls
     * blkMan.delete directly. A checked box runs DeleteCachedTilesTask, but if getIntersectingIDs
     * returns any ids, a warning dialog appears first.
     */
    override fun onCheckboxConfirmed(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {
        if (actionCode == 1 && passthroughBundle != null &&
            passthroughBundle.containsKey("com.miberen.mapapp.blkDlId")) {
            val blkId = passthroughBundle.getLong("com.miberen.mapapp.blkDlId", -1L)

            // -1 is the default when the stored value is absent, and nothing is deleted in that
            // case.
            if (blkId != -1L) {
                val blkMan = BulkDownloadManager.get(requireContext())
                if (!checkBoxState) {
                    blkMan.delete(blkId)
                } else {
                    try {
                        val intersectingIDs = blkMan.getIntersectingIDs(blkId)
                        if (intersectingIDs.isNotEmpty()) {
                            val frg = MessageDialog()
                            val b = Bundle()
                            b.putString("title", getString(CommonR.string.delete))
                            b.putString("msg", getString(R.string.msg_intersecting_downloads))
                            b.putString("bt.pos.txt", getString(CommonR.string.proceed))
                            // The ids are packed into an Intent so onConfirmed can read them back
                            // when the warning, sent with request code 2, is accepted.
                            val returnData = Intent()
                            returnData.putExtra("com.miberen.mapapp.blkDlId", blkId)
                            returnData.putExtra("com.miberen.mapapp.intersectingIDs", intersectingIDs)
                            b.putParcelable("returnData", returnData)

                            frg.arguments = b
                            frg.setTargetFragment(this, 2)
                            DialogUtils.showDialogFragment(this, frg, true)
                        } else {
                            startDownloadById(blkId, null)
                        }
                    } catch (e: Exception) {
                        // Any failure during the intersection lookup is shown as an error dialog
                        // with the negative button hidden, and nothing is deleted.
                        val frg = MessageDialog()
                        val b = Bundle()
                        b.putString("title", getString(CommonR.string.error))
                        b.putString("msg", ExceptionUtils.getLocalizedMessage(e))
                        b.putBoolean("bt.neg.visible", false)

                        frg.arguments = b
                        DialogUtils.showDialogFragment(this, frg, true)
                    }
                }
            }
        }
    }

    override fun onConfirmed(actionCode: Int, returnData: Intent?) {
        // Code 2 continues the tile deletion after the intersection warning, passing the
        // intersecting ids along. Code 4 requests a new download for the id in the _id extra.
        if (actionCode == 2) {
            if (returnData != null && returnData.hasExtra("com.miberen.mapapp.blkDlId")) {
                val blkId = returnData.getLongExtra("com.miberen.mapapp.blkDlId", -1L)

                if (blkId != -1L) {
                    val intersectingIDs = if (returnData.hasExtra("com.miberen.mapapp.intersectingIDs"))
                        // Null when the extra is absent, so the task then receives no intersecting
                        // ids.
                        returnData.getLongArrayExtra("com.miberen.mapapp.intersectingIDs") else null
                    startDownloadById(blkId, intersectingIDs)
                }
            }
        } else if (actionCode == 4) { // restart download
            val ctx = context ?: return
            // A missing Intent or a missing extra both give -1, which ends the call without
            // action.
            val blkId = returnData?.getLongExtra("_id", -1L) ?: -1L

            if (blkId != -1L) {
                val db = BulkDownloadManager.get(ctx.applicationContext)
                db.getInfo(blkId)?.let { info -> onDownloadRequested(info) }
            }
        }
    }

    override fun onDeclined(actionCode: Int, returnData: Intent?) {
        // not used here
    }

    override fun onItemClicked(clickedItemId: Long) {
        // not used here
    }

    /**
     * Holds the row views. updateSelection sets the selected state on every text view so selection
     * styling can apply; the thumbnail is not touched here.
     */
    private class CachedMapViewHolder(v: View) : SelectableViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val tvDate: TextView = v.findViewById(R.id.tv_date)
        val tvSize: TextView = v.findViewById(R.id.tv_size)
        val tvZoom: TextView = v.findViewById(R.id.tv_zoom)
        val tvTiles: TextView = v.findViewById(R.id.tv_tiles)
        val thumb: SelectableImageView = v.findViewById(R.id.thumb)
        val tvPercent: TextView = v.findViewById(R.id.tv_percent)
        val tvType: TextView = v.findViewById(R.id.tv_type)
        val tvBounds: TextView = v.findViewById(R.id.tv_bounds)
        val tvStatus: TextView = v.findViewById(R.id.tv_status)
        val tvSource: TextView = v.findViewById(R.id.tv_source)

        override fun updateSelection(selected: Boolean) {
            tvName.isSelected = selected
            tvDate.isSelected = selected
            tvSize.isSelected = selected
            tvZoom.isSelected = selected
            tvTiles.isSelected = selected
            tvPercent.isSelected = selected
            tvType.isSelected = selected
            tvBounds.isSelected = selected
            tvStatus.isSelected = selected
            tvSource.isSelected = selected
        }

    }

    /**
     * Binds each entry to a row and requests a thumbnail for bbox and route entries. When a
     * thumbnail is ready the generator callback refreshes that row, or the whole list if no
     * position is known.
     */
    private class CachedMapsAdapter(
        ctx: Context,
        cachedMapItems: ArrayList<BulkDownloadManager.CMI>,
        selectionListener: SelectableListAdapter.SelectionListener<BulkDownloadManager.CMI>
    ) : SelectableListAdapter<BulkDownloadManager.CMI, CachedMapViewHolder>(ctx, cachedMapItems, selectionListener) {

        /**
         * The percent suffix makes DecimalFormat multiply by 100, so 0.4567 is shown as 45.7%.
         */
        private val percentFormat = DecimalFormat("###.#%")
        private val db = BulkDownloadManager.get(ctx)
        /**
         * Only a successful thumbnail triggers a refresh; a failure leaves the row unchanged.
         */
        private val layerCache = MapThumbnailGenerator(ctx) { success: Boolean, position: Int ->
            if (success) {
                if (position != RecyclerView.NO_POSITION) {
                    notifyItemChanged(position)
                } else {
                    notifyDataSetChanged()
                }
            }
        }
        private val thumbSize = ctx.resources.getDimensionPixelSize(R.dimen.thumb_size)

        override fun onBindViewHolder(holder: CachedMapViewHolder, position: Int) {
            val item = items[position]

            holder.tvName.text = TimeFormatter.format(item.time)
            holder.tvDate.text = item.name
            holder.tvSize.text = item.description
            holder.tvStatus.text = context.getString(R.string.zoom_levels) + ": " + item.minZoom + "  - " + item.maxZoom
            holder.tvBounds.text = UnitFormatter.formatFileSize(context, item.size)

            // Skipped tiles count as done. For example, 300 downloaded plus 100 skipped out of 800
            // gives 400 tiles, which shows as 50%.
            val tileCount = (item.downloadedTileCount + item.skippedTileCount).toInt()
            holder.tvType.text = context.resources.getQuantityString(R.plurals.tiles, tileCount, tileCount)
            val percent = tileCount.toDouble() / item.totalTileCount.toDouble()
            // Zero done out of zero total gives NaN and is shown as 0%. Any ratio above 1,
            // including a positive count over a total of zero, is capped at 100%.
            holder.tvTiles.text = percentFormat.format(if (percent.isNaN()) 0.0 else min(1.0, percent))

            ViewUtils.setTextOrGone(holder.tvPercent, item.status)
            ViewUtils.setTextOrGone(holder.tvSource, typeLabel(context, item.type))

            // Without a layer the overlay label is hidden and no thumbnail is requested.
            db.getLayer(context, item)?.let { layer ->
                ViewUtils.setTextOrGone(holder.tvZoom, if (layer.isOverlay()) context.getString(R.string.overlay) else null)

                when (item.type) {
                    "bbox" -> {
                        // Bbox thumbnails are built around the cached center point at the entry's
                        // minimum zoom. A non-null return is set at once, and the completion
                        // callback can refresh the row by position.
                        boundsFor(item)?.let { bounds ->
                            layerCache.getBBoxThumbnail(context,
                                    layer,
                                    bounds,
                                    item.minZoom,
                                    holder.thumb.imageView,
                                    position,
                                    ThumbnailCreator.Shape.Circular,
                                    thumbSize
                            )?.let { holder.thumb.setImageBitmap(it) }
                        }
                    }

                    "route" -> {
                        // The key is unique per entry id, so each cached route has its own
                        // thumbnail.
                        val key = "cached_routemap_${item.id}"
                        layerCache.getRouteThumbnail(context, key, item.routeId, holder.thumb.imageView,
                            position, ThumbnailCreator.Shape.Circular, thumbSize)?.let {
                            holder.thumb.setImageBitmap(it)
                        }
                    }
                }
            } ?: run {
                holder.tvZoom.visibility = View.GONE
            }

            // Selection state and click handling are attached last, with the thumbnail view passed
            // as the selectable view.
            bindSelectable(holder, item.id, position, holder.thumb)
        }

        /**
         * Returns the label for a speciffic download type.
         */
        private fun typeLabel(context: Context, s: String?): String? {
            // A null type and any type other than bbox, track or route both give null.
            if (s == null) return null
            return when (s) {
                "bbox" -> {
                    context.getString(R.string.bbox)
                }

                "track" -> {
                    context.getString(CommonR.string.track)
                }

                "route" -> {
                    context.getString(CommonR.string.route)
                }

                else -> null
            }
        }

        /**
         * Use a map of bounds, so creating the bounds happens only _once_
         */
        private val boundsCache = HashMap<Long, GeoPoint>()

        /**
         * @param info The [BulkDownloadManager.CMI]
         * @return The [GeoPoint] for the [BulkDownloadManager.CMI] instance.
         */
        private fun boundsFor(info: BulkDownloadManager.CMI): GeoPoint? {
            // Stores the center point by entry id. Entries without a bbox return null and are not
            // stored, so they are checked again on every bind.
            val id = info.id
            if (boundsCache.containsKey(id)) {
                // The !! holds because only non-null centers are ever put into the map.
                return boundsCache[id]!!
            }
            info.bbox?.let { bbox ->
                val bounds = bbox.getCenter()
                boundsCache[id] = bounds
                return bounds
            } ?: run {
                return null
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CachedMapViewHolder {
            val v = inflater.inflate(R.layout.item_cached_map, parent, false)
            return CachedMapViewHolder(v)
        }
    }

    /**
     * Opens a non-cancelable progress dialog tagged pgr_frg for the given task and disables the
     * list. dismissProgress finds the dialog by that tag and enables the list again.
     */
    private fun onTaskFinished(task: LongRunningTask) {
        val newFragment = TaskProgressDialogFragment()
        newFragment.isCancelable = false

        val bundle = Bundle()
        bundle.putString("task.id", task.taskId)
        bundle.putString("task.title", task.getTitle(requireContext()))
        bundle.putString("task.msg", task.message)
        bundle.putString("action_bt_txt", getString(CommonR.string.details))
        bundle.putBoolean("task.intermediate", false)

        newFragment.arguments = bundle
        newFragment.show(childFragmentManager, "pgr_frg")
        setRefreshEnabled(false)
    }

    override fun onItemsDeleted(type: DataChangeListener.Type, ids: LongArray) {
        when (type) {
            // Deletions are posted to the list's thread and remove only the affected rows, without
            // a reload.
            DataChangeListener.Type.BLK_DOWNLOAD -> recyclerView.post { adapter?.removeItems(ids.toList()) }
        }
    }

    override fun onItemsChanged(type: DataChangeListener.Type, ids: LongArray) {
        when (type) {
            // Changes trigger a full reload, since rows may need new sizes, counts or status.
            DataChangeListener.Type.BLK_DOWNLOAD -> reloadCachedMaps()
        }
    }

    override fun onServiceConnected() {
        // After the helper connects, a task already running with a known id reopens the progress
        // dialog, so the dialog comes back after a pause and resume.
        val task = longTaskHelper.getRunningTask()
        task?.let {
            if (task.taskId in taskIds) {
                viewSwitcher.post { onTaskFinished(task) }
            }
        }
    }

    /**
     * Filters service events to the ids in taskIds; events for any other task are ignored. View
     * work is posted to viewSwitcher so that it runs on the main thread.
     */
    private val downloadListener: LongRunningTaskService.TaskListener = object : LongRunningTaskService.TaskListener {
        override fun onTaskStarted(task: LongRunningTask) {
            // A known task starting opens the progress dialog through onTaskFinished.
            if (task.taskId in taskIds) {
                viewSwitcher.post { onTaskFinished(task) }
            }
        }

        override fun onTaskFinished(taskId: String, err: String, intermediate: Boolean) {
            // A known task ending reloads the list, removes the progress dialog and shows err as a
            // long toast.
            if (taskId in taskIds) {
                reloadCachedMaps()
                viewSwitcher.post {
                    dismissProgress()
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun onTaskProgress(taskId: String, current: Long, max: Long, msg: CharSequence?) {}
    }

    private fun dismissProgress() {
        val fm = childFragmentManager
        val frg = fm.findFragmentByTag("pgr_frg")
        // A missing dialog is tolerated, and the list is re-enabled either way.
        if (frg != null) fm.beginTransaction().remove(frg).commit()
        setRefreshEnabled(true)
    }

    /**
     * Enables or disables the list while a task progress dialog is shown.
     */
    private fun setRefreshEnabled(enabled: Boolean) {
        enabledState = enabled
        recyclerView.isEnabled = enabled
    }

    @Suppress("SameParameterValue")
    private fun startDownloadById(blkDlId: Long, intersectingIDs: LongArray?) {
        val ctx = activity ?: return
        if (ActivityUtils.isAlive(ctx)) {
            val db = BulkDownloadManager.get(ctx)

            db.getInfo(blkDlId)?.let { info ->
                val task = DeleteCachedTilesTask(ctx, info, intersectingIDs)
                val helper = longTaskHelper
                helper.startTask(ctx, ctx.supportFragmentManager, task)
            }
        }
    }

    private fun showError(e: Exception) {
        Toast.makeText(context, ExceptionUtils.getLocalizedMessage(e), Toast.LENGTH_LONG).show()
    }

    /**
     * Callback for starting a download for the given blk-dl info.
     */
    private fun onDownloadRequested(blkInfo: BulkDownloadManager.CMI) {
        // Checks that a layer exists for the entry before opening
        // BulkDownloadProgressFragmentActivity with the entry id to restart. Any exception is
        // logged and shown as a toast.
        try {
            val activity = activity
            if (ActivityUtils.isAlive(activity)) {
                val db = BulkDownloadManager.get(activity!!)
                val task = db.getLayer(activity, blkInfo)
                if (task == null) {
                    Toast.makeText(activity, "tcInfo is null!", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(activity, BulkDownloadProgressFragmentActivity::class.java)
                intent.putExtra("toRestart_blDlInfoId", blkInfo.id)
                startActivity(intent)
            }
        } catch (e: Exception) {
            LogUtils.logException(e)
            showError(e)
        }
    }

    override fun onItemSelectionChanged(checkedIDs: Set<Long>, clickedItem: BulkDownloadManager.CMI?) {
        // Every selection change from the adapter, and the selection restored in reloadCachedMaps,
        // ends up here and drives the action mode.
        this.selectedIds = checkedIDs
        onSelectionChanged(checkedIDs)
    }

    override fun onItemClickedCheck(clickedItem: BulkDownloadManager.CMI): Boolean = false

    private fun clearActionMode() {
        // finish() leads to ActionCallback.onDestroyActionMode, which also clears the adapter
        // selection.
        actionMode?.let { am ->
            am.finish()
            actionMode = null
            actionCallback = null
        }
    }

    private fun onSelectionChanged(checkedIDs: Set<Long>) {
        // The first non-empty selection starts the support action mode, which requires the host to
        // be an AppCompatActivity. Later changes only refresh the ids, the title (the count) and
        // the menu, and an empty selection closes it.
        if (checkedIDs.isNotEmpty()) {
            if (actionMode == null) {
                val callback = ActionCallback()
                actionMode = (activity as AppCompatActivity).startSupportActionMode(callback)
                actionCallback = callback
            }
            actionCallback?.selected = checkedIDs.toLongArray()
            actionMode?.let { am ->
                am.title = "${checkedIDs.size}"
                am.invalidate()
            }
        } else {
            clearActionMode()
        }
    }

    companion object {
        /**
         * Task ids whose start, finish and reconnect events this fragment reacts to.
         */
        private val taskIds = listOf(CacheMapTask.tag,
            "com.miberen.mapapp.lrt.CacheMapTrackOrRouteLongRunningTask",
            "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
            "com.miberen.mapapp.lrt.FakeTask"
        )
    }
}
