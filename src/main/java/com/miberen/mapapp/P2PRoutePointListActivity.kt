/*
 * Shows the points of a stored route in a reorderable list and edits them through undoable
 * commands. onCreate loads the route and its points from RouteStore, numbers each point in its
 * "rp.pos" extra, and hands the point list to RoutepointListAdapter; ArrayAdapter keeps that list,
 * so adapter edits and direct routePoints edits change the same data. Each edit (add from the
 * point picker, remove, rename, drag-move, sort) is a PointOp subclass run through undoContext,
 * which notifies the adapter and, for add, remove and move, restarts LengthTask to recompute the
 * total length. History changes mark the activity modified and refresh the undo/redo items, and
 * saveAndFinish writes the list back through RouteStore.
 */
package com.miberen.mapapp

import geo.GeoPoint
import model.RouteInfo
import app.routes.RouteStore
import app.routes.WaypointDatabase
import app.util.ScreenUtils
import app.util.FragmentNavigator
import app.util.MapCommand
import app.util.RouteMetrics
import app.util.UndoHistory
import app.util.UnitFormatter
import dialogs.InputDialog as NameEntryDialog
import res.AppStrings
import com.miberen.mapapp.ListUtils
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.ui.TouchInterceptor

/**
 * Lists the points of a point-to-point route and lets the user add, remove, rename, move and sort them.
 */
@SuppressLint("NewApi")
class P2PRoutePointListActivity : BaseFragmentActivity(), UndoHistory.Listener, NameEntryDialog.Listener {

    private lateinit var listView: ListView
    private lateinit var routeLength: TextView
    /**
     * Stays null when no route id was passed; saveAndFinish dereferences it with !!.
     */
    private var route: RouteInfo? = null
    /**
     * Backing list of the adapter, so adapter add/remove/insert and MoveOp's direct edits all act
     * on this one list, which saveAndFinish stores.
     */
    private var routePoints: MutableList<GeoPoint>? = null
    private var adapter: RoutepointListAdapter? = null
    /**
     * Holds the most recently started task so startLengthTask can cancel it before starting
     * another.
     */
    private var lengthTask: LengthTask? = null
    private lateinit var undoContext: UndoHistory

    /**
     * Remembered between choosing rename in the context menu and onNameEntered, because the dialog
     * result carries only the name and action code.
     */
    private var selectedPoint: GeoPoint? = null

    /**
     * An adapter to display the intermediate route elements
     */
    private inner class RoutepointListAdapter(ctx: Context, private val layoutId: Int, routePoints: List<GeoPoint>) :
            ArrayAdapter<GeoPoint>(ctx, -1, routePoints) {
        private val inflater = LayoutInflater.from(ctx)
        /**
         * Built once per adapter from the default coordinate settings and reused for every row.
         */
        private val formatter = CoordFormatFactory.formatterFromDefaults(ctx)

        /**
         * Reuses recycled rows: a new row is inflated only when convertView is null, and its
         * ViewHolder is stored in the tag so later calls skip the findViewById lookups.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val usedView: View
            val holder: ViewHolder
            if (convertView == null) {
                usedView = inflater.inflate(layoutId, parent, false)
                holder = ViewHolder()
                holder.pos = usedView.findViewById(ResourceIds.posView)
                holder.label = usedView.findViewById(ResourceIds.labelView)
                holder.latLon = usedView.findViewById(ResourceIds.latLonView)
                usedView.tag = holder
            } else {
                usedView = convertView
                holder = usedView.tag as ViewHolder
            }

            // Positions come from the list view, so an item exists for each one.
            val point = getItem(position)!!
            holder.pos.text = this@P2PRoutePointListActivity.getPosText(point)
            holder.label.text = this@P2PRoutePointListActivity.getLabel(point)
            holder.latLon.text = formatter.formatPoint(point)

            return usedView
        }

        /**
         * ViewHolder class for that list view.
         *
         */
        inner class ViewHolder {
            lateinit var pos: TextView
            lateinit var label: TextView
            lateinit var latLon: TextView
        }
    }

    /**
     * Click listener for the route element list view.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        this@P2PRoutePointListActivity.openContextMenu(view)
    }

    /**
     * Drop listener for the touch interceptor.
     */
    private val dropListener = TouchInterceptor.DropListener { from, to ->
        if (from == to)
            // Dropping an item back on its own slot would only add a no-op entry to the undo
            // history.
            return@DropListener

        with(this@P2PRoutePointListActivity) {
            // Moves go through the history so they can be undone like any other edit.
            undoContext.execute(MoveOp(from, to))
        }
    }

    /**
     * Remove listener for the touch interceptor.
     */
    private val removeListener = TouchInterceptor.RemoveListener { which ->
        Toast.makeText(this@P2PRoutePointListActivity, "Remove element $which", Toast.LENGTH_SHORT).show()
    }

    private fun getLabel(gp: GeoPoint): String {
        // Falls back to the position text, so an unnamed third point shows "3".
        return gp.getExtra("label") ?: getPosText(gp)
    }

    private fun getPosText(gp: GeoPoint): String {
        // Points that never received a position extra show "--".
        return gp.getExtra("rp.pos") ?: "--"
    }

    private fun renameRoutePoint(gp: GeoPoint, name: String) {
        undoContext.execute(RenameOp(gp, name))
    }

    /**
     * Recalculates the route length, cancelling a calculation that is still running.
     */
    private fun startLengthTask() {
        // isRunning is true only from the start of doInBackground until showLength, so a task that
        // is queued but not yet started is not cancelled here.
        if (lengthTask?.isRunning == true) {
            lengthTask!!.cancel(true)
        }
        // A fresh task is needed each time because an AsyncTask runs once and snapshots the point
        // list when it is constructed.
        lengthTask = LengthTask()
        lengthTask!!.execute()
    }

    override fun onHistoryChanged() {
        // The activity counts as modified whenever there is anything in the undo history.
        setModified(undoContext.hasHistory())
        // Triggers onPrepareOptionsMenu, which refreshes the enabled state and titles of undo and
        // redo.
        invalidateOptionsMenu()
    }

    override fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        // Matches the action code placed in the dialog arguments by the rename context item, so
        // only that dialog renames selectedPoint.
        if (actionCode == 169) {
            selectedPoint?.let {
                renameRoutePoint(it, name)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK)
            return

        // Request code 0 is the point selection started from options item 0.
        if (requestCode == 0) {
            // Numbering continues after the existing points: with 3 points, the first added
            // waypoint gets "rp.pos" 4.
            var currIdx = routePoints!!.size + 1
            val wpDB = WaypointDatabase.getInstance(this)
            val wayPointIds = data?.getLongArrayExtra("wps_ids")
            if (wayPointIds?.isNotEmpty() == true) {
                val wpList = wpDB.getWaypointsByIds(wayPointIds)
                // All picked waypoints are wrapped in one GroupOp so a single undo removes the
                // whole batch.
                with(GroupOp()) {
                    for (wp in wpList!!) {
                        val gp = wp.toGeoPoint()
                        gp.putExtra("label", wp.name)
                        gp.putExtra("rp.pos", (currIdx++).toString())
                        add(AddPointOp(gp))
                    }
                    // An empty group is not executed, so nothing is recorded in the history.
                    if (!this.isEmpty()) {
                        undoContext.execute(this)
                    }
                }
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val adapterMenuInfo = item.menuInfo as AdapterView.AdapterContextMenuInfo
        // The position is the long-pressed (or tapped) row the context menu was opened for.
        val pickedPoint: GeoPoint? = adapter?.getItem(adapterMenuInfo.position)
        return when (item.itemId) {
            0 -> {
                undoContext.execute(RemoveOp(pickedPoint!!))
                true
            }
            1 -> {
                // Stored because the rename completes later in onNameEntered.
                selectedPoint = pickedPoint
                val dialog = NameEntryDialog()
                dialog.arguments = Bundle().apply {
                    // Pre-fills the dialog with the current label, which may be the position text.
                    putString("name.sug", getLabel(selectedPoint!!))
                    putString("title", getString(AppResourceIdsE.gui_upper_rename))
                    putInt("action", 169)
                }
                FragmentNavigator.showFragment(this, dialog)
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.keepScreenOn(this, true)
        setContentView(AppResourceIdsA.p2pptl_list_layout)

        listView = findViewById<ListView>(android.R.id.list)
        val nameView = findViewById<TextView>(ResourceIds.routeNameView)
        routeLength = findViewById(ResourceIds.routeLengthView)

        // -1 marks a missing extra; the list then has no adapter and shows the empty view.
        val routeId = intent.getLongExtra("route_id", -1L)
        if (routeId != -1L) {
            with(RouteStore.getInstance(this)) {
                route = this.getRoute(routeId)

                if (route?.name != null) {
                    nameView.text = route!!.name
                }

                routePoints = this.getRoutePoints(routeId)
                // Positions are 1-based: the first stored point gets "1".
                for ((idx, r) in routePoints!!.withIndex()) {
                    r.putExtra("rp.pos", "${idx + 1}")
                }
                adapter = RoutepointListAdapter(
                    this@P2PRoutePointListActivity,
                    AppResourceIdsA.list_item_p2p_points,
                    routePoints!!
                )
                listView.adapter = adapter
                // Shows the length of the route as loaded, before any edit.
                startLengthTask()
            }
        }
        listView.emptyView = findViewById(ResourceIds.emptyView)
        listView.cacheColorHint = 0
        (listView as TouchInterceptor).setDropListener(dropListener)
        (listView as TouchInterceptor).setRemoveListener(removeListener)
        listView.divider = null
        listView.setSelector(android.R.drawable.list_selector_background)
        // The context menu supplies the rename and remove actions.
        registerForContextMenu(listView)
        // A tap opens the same context menu a long-press would.
        listView.onItemClickListener = itemClickListener

        val undoLabel = getString(AppResourceIdsE.gui_lower_undo)
        val redoLabel = getString(AppResourceIdsE.gui_upper_redo)
        // The history exists only after this point, so no command can be executed earlier in
        // onCreate.
        undoContext = UndoHistory(undoLabel, redoLabel)
        undoContext.setListener(this)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Item id 1 is rename and id 0 is remove; onContextItemSelected dispatches on these ids.
        menu.add(0, 1, 0, AppResourceIdsE.gui_upper_rename)

        // Remove is offered only above two points, so a route with 3 points can lose one but one
        // with 2 cannot.
        if (adapter?.count!! > 2) {
            menu.add(0, 0, 0, AppStrings.remove)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Undo and redo go in group 1 with ids 2 and 3, which onPrepareOptionsMenu looks up to
        // enable them.
        menu.add(1, 2, 0, AppResourceIdsE.gui_lower_undo).setIcon(MapAppDrawableIds.ic_undo)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(1, 3, 0, AppResourceIdsE.gui_upper_redo).setIcon(MapAppDrawableIds.ic_redo)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(0, 0, 0, AppResourceIdsE.gui_add_point).setIcon(MapAppDrawableIds.ic_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 4, 0, AppResourceIdsE.gui_sort).setIcon(MapAppDrawableIds.ic_sort)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            0 -> {
                // The selection screen returns its picked waypoint ids to onActivityResult under
                // request code 0.
                val intent = Intent(this, MapAppSpecificsProvider.getInstance(this).getPointSelectActivity(this))
                intent.putExtra("req_code", 2)
                startActivityForResult(intent, 0)
                true
            }
            2 -> {
                undoContext.undo()
                true
            }
            3 -> {
                undoContext.redo()
                true
            }
            4 -> {
                // Sorting is recorded in the history like any other edit.
                undoContext.execute(SortOp())
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        ScreenUtils.keepScreenOn(this, false)
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // findItem returns null for items not in this menu, so each update is guarded; item 1609
        // follows canSave().
        menu.findItem(1609)?.let {
            it.isEnabled = canSave()
        }
        menu.findItem(2)?.let {
            it.isEnabled = undoContext.canUndo()
            // Titles come from the history, so they can reflect the command that would be undone
            // or redone.
            it.title = undoContext.undoLabel
        }
        menu.findItem(3)?.let {
            it.isEnabled = undoContext.canRedo()
            it.title = undoContext.redoLabel
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun saveAndFinish() {
        with(RouteStore.getInstance(this)) {
            // Stores the current order and contents of the shared list, including all unsaved
            // edits.
            updateRoute(route!!, routePoints!!)
            Toast.makeText(this@P2PRoutePointListActivity, AppResourceIdsE.gui_route_saved, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    private inner class LengthTask : AsyncTask<Void, Void, Double>() {

        private var _run = false

        // Taken on the main thread, which changes the list while the length is calculated.
        private val points = routePoints?.toList()

        val isRunning: Boolean
            get() = _run

        /**
         * Works on the snapshot taken at construction, so edits made meanwhile on the main thread
         * do not affect this calculation.
         */
        protected override fun doInBackground(vararg params: Void): Double? {
            _run = true
            return RouteMetrics.totalLength(points)
        }

        protected override fun onPostExecute(result: Double?) {
            showLength(result)
        }

        /**
         * A cancelled task leaves the text alone; the running flag is cleared either way.
         */
        private fun showLength(mLength: Double?) {
            if (!isCancelled) {
                routeLength.text = getString(
                    AppResourceIdsE.gui_route_length,
                    UnitFormatter.formatShortDistance(mLength!!, null).formatWithUnit(applicationContext)
                )
            }
            _run = false
        }
    }

    /**
     * Base of all undoable edits: holds an optional point and a shared finishing step that
     * refreshes the list and recomputes the length.
     */
    private abstract inner class PointOp(gp: GeoPoint?) : MapCommand() {
        private var point: GeoPoint? = gp

        protected fun getPoint(): GeoPoint? = point

        protected fun notifyAdapter() {
            adapter?.notifyDataSetChanged()
        }

        protected fun finishOp() {
            notifyAdapter()
            startLengthTask()
        }
    }

    private inner class GroupOp : PointOp(null) {
        private val ops = mutableListOf<MapCommand>()

        /**
         * Undoing in reverse keeps dependent steps consistent: adds of A then B are undone as B
         * then A.
         */
        override fun undo() {
            //go backwards through steps on undo
            for (idx in ops.size - 1 downTo 0) {
                ops[idx].undo()
            }
            finishOp()
        }

        /**
         * Each sub-command also calls its own finish step, so the list refreshes and the length
         * task restarts per step and once more here; each restart cancels the previous task if it
         * is running.
         */
        override fun execute() {
            for (op in ops) {
                op.execute()
            }
            finishOp()
        }

        fun add(op: MapCommand) {
            ops.add(op)
        }

        fun isEmpty(): Boolean {
            return ops.size == 0
        }
    }

    private inner class AddPointOp(gp: GeoPoint) : PointOp(gp) {
        /**
         * Removes the point by equality with the stored instance, undoing the append made by
         * execute.
         */
        override fun undo() {
            adapter?.remove(getPoint())
            finishOp()
        }

        override fun execute() {
            // New points are appended at the end of the list.
            adapter?.add(getPoint())
            finishOp()
        }

        override fun getDescription(): String {
            return this@P2PRoutePointListActivity.getString(AppResourceIdsE.gui_add_point)
        }
    }

    private inner class RenameOp(gp: GeoPoint, name: String) : PointOp(gp) {
        private val newName = name
        /**
         * Captured when the command is built, before execute changes the label, so undo restores
         * the label held at that moment.
         */
        private val oldLabel = gp.getExtra("label")

        override fun undo() {
            getPoint()?.putExtra("label", oldLabel ?: "")
            // Renaming leaves the length unchanged, so only the list is refreshed.
            notifyAdapter()
        }

        override fun execute() {
            getPoint()?.putExtra("label", newName)
            notifyAdapter()
        }

        override fun getDescription(): String {
            return this@P2PRoutePointListActivity.getString(AppResourceIdsE.gui_upper_rename)
        }
    }

    private inner class RemoveOp(gp: GeoPoint) : PointOp(gp) {
        /**
         * Recorded at execute so undo can reinsert the point at its old index.
         */
        private var position = 0

        override fun undo() {
            if (position != -1) {
                adapter?.insert(getPoint(), position)
                finishOp()
            }
        }

        override fun execute() {
            // -1 when the point is not in the adapter or there is no adapter; both execute and
            // undo then do nothing.
            position = adapter?.getPosition(getPoint()) ?: -1

            if (position != -1) {
                adapter?.remove(getPoint())
                finishOp()
            }
        }

        override fun getDescription(): String {
            return this@P2PRoutePointListActivity.getString(AppStrings.remove)
        }
    }

    /**
     * Edits routePoints directly: on [A, B, C], moving 0 to 2 gives [B, C, A], and undo removes
     * index 2 and inserts it at 0, restoring [A, B, C].
     */
    private inner class MoveOp(private val from: Int, private val to: Int) : PointOp(null) {
        override fun undo() {
            val gps = routePoints!!.removeAt(to)
            routePoints!!.add(from, gps)
            finishOp()
        }

        override fun execute() {
            val gps = routePoints!!.removeAt(from)
            routePoints!!.add(to, gps)
            finishOp()
        }

        override fun getDescription(): String {
            return this@P2PRoutePointListActivity.getString(AppResourceIdsE.gui_move_point)
        }
    }

    private inner class SortOp : PointOp(null) {
        override fun undo() {
            execute()
        }

        override fun execute() {
            // Copies the current items out of the adapter so they can be sorted outside it.
            val p2pPoints = ArrayList<GeoPoint>()
            for (idx in 0 until (adapter?.count ?: 0)) {
                val gp = adapter?.getItem(idx) as GeoPoint?
                if (gp != null) {
                    p2pPoints.add(gp)
                }
            }
            // The adapter is emptied before the sorted items are reinserted in order, so each
            // point appears once.
            adapter!!.clear()
            ListUtils.sortList(p2pPoints)
            for ((idx, gp) in p2pPoints.withIndex()) {
                adapter!!.insert(gp, idx)
            }

            // Only the list is refreshed here; the length is not recomputed.
            notifyAdapter()
        }

        override fun getDescription(): String {
            return this@P2PRoutePointListActivity.getString(AppResourceIdsE.gui_sort)
        }
    }

    companion object
}
