/*
 * Shows the stored waypoints from the waypoint database as a one-choice list. When a location
 * argument is given, each waypoint gets its distance from that point as the "dist" extra, which
 * orders the list and is shown in each label. The labels and waypoints lists stay index-aligned,
 * so the tapped index picks the waypoint that startGoto hands to the tracking actions.
 */
package app.waypoint.ui

import android.app.Dialog
import android.location.Location
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.routes.WaypointDatabase
import app.util.GeoCalculator
import app.util.Measurement
import app.util.UnitFormatter
import com.miberen.mapapp.ItemComparators
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingActions
import com.miberen.mapapp.TrackingActivity
import geo.GeoPoint
import model.Waypoint

/**
 * Picks the go-to target: the stored waypoints, nearest to the "orderLoc" argument first (in stored
 * order without it). A tap starts guiding to the waypoint through the activity's tracking service.
 */
class OrderLocationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        @Suppress("DEPRECATION")
        val orderLoc = arguments?.getParcelable<Location>("orderLoc")
        // toMutableList gives a new list that sortWith can reorder in place.
        val waypoints = WaypointDatabase.getInstance(ctx).queryWaypoints("itemType=?", arrayOf("0")).toMutableList()
        val units = Measurement()
        val labels = if (orderLoc == null) {
            waypoints.map { it.name ?: "" }
        } else {
            val from = GeoPoint.fromLocation(orderLoc)
            val calc = GeoCalculator()
            waypoints.forEach { it.putExtra("dist", calc.distance(from, it.position)) }
            waypoints.sortWith(ItemComparators.ExtraValueComparator("dist"))
            // The labels are built after sorting so that label i matches waypoints[i], and each
            // one reads back the distance stored above.
            waypoints.map { "${it.name ?: ""} (${UnitFormatter.formatDistance(it.getExtra("dist") as Double, units).formatWithUnit(ctx)})" }
        }
        val builder = AlertDialog.Builder(ctx).setTitle(R.string.startGoto).setNegativeButton(android.R.string.cancel, null)
        // An empty list shows a message instead of items, so the item handler is never set up with
        // nothing to index.
        if (waypoints.isEmpty()) builder.setMessage(R.string.emptyListTitle)
        else builder.setItems(labels.toTypedArray()) { _, which -> startGoto(waypoints[which]) }
        return builder.create()
    }

    private fun startGoto(waypoint: Waypoint) {
        // If the host is not a TrackingActivity or it has no tracking service, the tap does
        // nothing.
        val act = activity as? TrackingActivity ?: return
        val ctrl = act.getTrackingService() ?: return
        TrackingActions.navigateTo(act, ctrl, waypoint)
        // The options menu is prepared again after guiding starts.
        act.invalidateOptionsMenu()
    }
}
