/*
 * Shows a dialog listing waypoints whose itemType is 0 and hands the tapped one to the host
 * activity. onCreate reads the arguments. onCreateView binds the views and starts loadWaypoints,
 * which queries the database on the IO dispatcher and then fills the list back on the main thread.
 * With no location in the arguments, it takes the newest rows by _id. With a location, it keeps
 * only nearby waypoints, each tagged with a "dist" extra, and sorts them by that extra. A row tap
 * calls back into the fragment, which routes the waypoint according to mode and then dismisses the
 * dialog.
 */
package app.waypoint.ui

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.routes.WaypointDatabase
import app.util.BitmapCache
import app.util.CollectionUtils
import app.util.DateTimeFormatHelper
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.util.GeoCalculator
import app.util.Measurement
import app.util.UnitFormatter
import res.AppStrings
import geo.GeoPoint
import model.Waypoint
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.ExportProgressListener
import com.miberen.mapapp.ItemComparators
import com.miberen.mapapp.LayoutIds as LayoutResourceIds
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TrackingActivity
import com.miberen.mapapp.WaypointListFragmentActivity as WaypointListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class WaypointPickerFragment : DialogFragment() {

    /**
     * Selects what a tap does: 0 passes the waypoint to TrackingActivity.addWayPoint and shows the
     * manage button, 1 reports it to ExportProgressListener, and any other value only dismisses.
     */
    private var mode = 0
    /**
     * Stays at 25 when the arguments carry no "wp_limit".
     */
    private var waypointLimit = 25
    /**
     * Null means rows are ordered newest first by _id, not by distance.
     */
    private var orderLocation: Location? = null
    /**
     * Returned unchanged to onProgress so the export listener can match the pick to its request.
     */
    private var requestCode = 0
    /**
     * Lazy, so a GeoCalculator is created only when distance ordering is actually used.
     */
    private val viewModelLazy = lazy { GeoCalculator() }

    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, every field keeps its initializer value.
        arguments?.let { args ->
            mode = args.getInt("mode", 0)
            waypointLimit = args.getInt("wp_limit", waypointLimit)
            orderLocation = args.getParcelable("orderLoc")
            requestCode = args.getInt("reqCode", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutResourceIds.waypointPickerDialog, container, false)
        val ctx = requireContext()
        tvTitle = view.findViewById(ResourceIds.title)
        tvTitle.setText(AppResourceIdsE.pickerTitle)

        containerProgress = view.findViewById(ResourceIds.progressContainer)

        recyclerView = view.findViewById(ResourceIds.recyclerView)
        val layoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, layoutManager.orientation))

        // Must run after tvTitle, containerProgress and recyclerView are assigned, because the
        // coroutine writes to those lateinit views.
        loadWaypoints()

        val manageBtn = view.findViewById<Button>(ResourceIds.manageButton)
        manageBtn.setText(AppResourceIdsE.manageWaypoints)
        if (mode == 0) {
            manageBtn.setOnClickListener {
                startActivity(Intent(requireContext(), WaypointListActivity::class.java))
                // Dismissed after startActivity, so the dialog does not stay open over the
                // waypoint list.
                dismissDialog()
            }
        } else {
            manageBtn.visibility = View.GONE
        }

        val closeBtn = view.findViewById<Button>(ResourceIds.closeButton)
        closeBtn.setOnClickListener { dismissDialog() }

        return view
    }

    private fun dismissDialog() {
        FragmentNavigator.dismiss(this)
    }

    private fun loadWaypoints() {
        val ctx = requireContext()
        val db = WaypointDatabase.factory.get(ctx)

        // The database work runs on IO; the result returns to Main because it is applied to views.
        CoroutineScope(Dispatchers.Main).launch {
            val items = withContext(Dispatchers.IO) {
                val location = orderLocation
                if (location == null) {
                    // The limit is passed to the query as a string, so at most waypointLimit rows
                    // come back, highest _id first.
                    db.query("itemType=?", arrayOf("0"), "_id DESC", waypointLimit.toString())
                } else {
                    val lodip = GeoPoint.fromLocation(location)
                    // Every type-0 waypoint is loaded here, because distance filtering and the
                    // limit happen in memory.
                    val list = db.queryWaypoints("itemType=?", arrayOf("0"))
                    val mutableList = mutableListOf<Waypoint>()
                    list.forEach {
                        val dist = viewModelLazy.value.distance(lodip, it.position)
                        // Only waypoints with a distance below 100000.0 are kept. A waypoint at
                        // 150000.0 is dropped and never gets a "dist" extra.
                        if (dist < 100000.0) {
                            // The distance is stored on the waypoint so the adapter can show it.
                            // Rows from the newest-first query have no such extra, so their
                            // distance line stays hidden.
                            it.putExtra("dist", dist)
                            mutableList.add(it)
                        }
                    }
                    mutableList.sortWith(ItemComparators.ExtraValueComparator("dist"))
                    // Applied after sorting, so the cut keeps the first waypointLimit entries in
                    // "dist" order. For example, 40 matches with a limit of 25 leaves the first
                    // 25.
                    CollectionUtils.limit(mutableList, waypointLimit)
                }
            }

            // Hidden whether or not anything was found.
            containerProgress.visibility = View.GONE

            // Stops if the fragment was detached while the query ran, so no adapter is built
            // without a context.
            val safeCtx = context ?: return@launch
            if (items.isNotEmpty()) {
                recyclerView.adapter = WaypointAdapter(safeCtx, layoutInflater, items) { waypoint ->
                    activity?.let { act ->
                        if (mode == 0) {
                            (act as? TrackingActivity)?.addWayPoint(waypoint)
                        } else if (mode == 1) {
                            (act as? ExportProgressListener)?.onProgress(ExportListener.ExportItemType.WAYPOINT, requestCode, waypoint.id)
                        }
                        // Runs only when an activity is attached, because it sits inside
                        // activity?.let.
                        dismissDialog()
                    }
                }
            } else {
                // With no results, no adapter is set and the title is changed to the empty-list
                // text.
                tvTitle.setText(AppResourceIdsE.emptyListTitle)
            }
        }
    }

    /**
     * Binds each waypoint to a row and forwards row taps to cb. It opens its own database handle
     * for photo lookups.
     */
    private class WaypointAdapter(
        private val ctx: Context,
        private val inflater: LayoutInflater,
        private val waypoints: List<Waypoint>,
        private val cb: (Waypoint) -> Unit
    ) : RecyclerView.Adapter<WaypointViewHolder>() {

        private val formatter = Measurement()
        private val db = WaypointDatabase.factory.get(ctx)
        private val resourceManager = MapIconProvider(ctx)
        private val bitmapCache = BitmapCache(ctx)

        /**
         * Returns true only when the waypoint has a photo record, the first record's file exists,
         * and a bitmap is already cached under the waypoint id. It never decodes the file itself,
         * so an uncached photo falls back to the icon.
         */
        private fun containsPhoto(w: Waypoint, holder: ImageView): Boolean {
            val entries = db.getPhotos(w.id)
            if (entries.isNotEmpty()) {
                val file = File(entries.first().path)
                ErrorLogger.log("${w.name} : containsPhoto $file")
                if (file.exists()) {
                    val cachedBMP = bitmapCache.get(w.id.toString())
                    if (cachedBMP != null) {
                        holder.setImageBitmap(cachedBMP)
                        return true
                    }
                }
            }
            return false
        }

        private fun bindItem(holder: WaypointViewHolder, position: Int) {
            val waypoint = waypoints[position]

            // A null drawable clears the image so a recycled row does not keep the previous
            // waypoint's picture.
            if (!containsPhoto(waypoint, holder.photoView)) {
                val symbol = resourceManager.getSymbol(waypoint.icon)
                if (symbol != null) {
                    holder.photoView.setImageResource(symbol.imageResId)
                } else {
                    holder.photoView.setImageDrawable(null)
                }
            }

            holder.timeView.text = DateTimeFormatHelper(ctx).formatDate(waypoint.time)
            holder.nameView.text = waypoint.name

            val comment = waypoint.comment
            // A null or blank comment hides the line instead of leaving an empty gap.
            if (comment != null && !comment.isBlank()) {
                holder.commentView.visibility = View.VISIBLE
                holder.commentView.text = comment
            } else {
                holder.commentView.visibility = View.GONE
            }

            // The altitude line is shown only when the waypoint reports one, as label plus
            // formatted value with unit.
            if (waypoint.hasAltitude()) {
                holder.altitudeView.text = "${ctx.getString(AppStrings.altitudeLabel)}: ${UnitFormatter.formatAltitude(waypoint.altitude, formatter).formatWithUnit(ctx)}"
                holder.altitudeView.visibility = View.VISIBLE
            } else {
                holder.altitudeView.visibility = View.GONE
            }

            if (waypoint.hasExtra("dist")) {
                // The cast matches the Double stored in loadWaypoints.
                val dist = waypoint.getExtra("dist") as Double
                holder.distanceView.text = ctx.getString(AppStrings.distanceFormat, UnitFormatter.formatDistance(dist, formatter).formatWithUnit(ctx))
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            // Set on every bind so a recycled row always reports its current waypoint.
            holder.itemView.setOnClickListener { cb(waypoint) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val view = inflater.inflate(LayoutResourceIds.waypointPickerRow, parent, false)
            return WaypointViewHolder(view)
        }

        override fun getItemCount(): Int = waypoints.size

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) = bindItem(holder, position)
    }

    /**
     * Looks up the six row views once per inflated row rather than on every bind.
     */
    private class WaypointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoView: ImageView = itemView.findViewById(ResourceIds.photo)
        val timeView: TextView = itemView.findViewById(ResourceIds.time)
        val nameView: TextView = itemView.findViewById(ResourceIds.name)
        val commentView: TextView = itemView.findViewById(ResourceIds.comment)
        val altitudeView: TextView = itemView.findViewById(ResourceIds.altitude)
        val distanceView: TextView = itemView.findViewById(ResourceIds.distance)
    }
}
