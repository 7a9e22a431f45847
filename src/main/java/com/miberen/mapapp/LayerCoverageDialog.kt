/*
 * Builds the coverage warning as an alert dialog entirely from the fragment's arguments, so it can
 * be recreated after a configuration change. Each button's action reaches the hosting activity at
 * tap time and quietly does nothing when that activity or its map view is not available.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import app.routes.LayerManager
import geo.BoundingBox

/**
 * Tells that the map shows a place outside the layer's area (args "bbox", "minz", "maxz", optional
 * "msg"). It can move the map to that area, or with "showSwitchBt" go back to the layer
 * "prevLayerId".
 */
class LayerCoverageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val bbox = args.getParcelable<BoundingBox>("bbox")
        val minZoom = args.getInt("minz")
        val maxZoom = args.getInt("maxz")
        // -1 means there is no previous layer; the switch button needs a real id.
        val prevLayerId = args.getLong("prevLayerId", -1L)
        val msg = StringBuilder(args.getString("msg") ?: getString(R.string.tile_bounds_message))
        if (bbox != null) {
            // The coverage_area format takes south, north, west, east, then minimum and maximum
            // zoom, in that order.
            msg.append("\n\n").append(getString(R.string.coverage_area, bbox.south, bbox.north, bbox.west, bbox.east, minZoom, maxZoom))
        }
        val builder = AlertDialog.Builder(ctx)
            .setTitle(R.string.coverage)
            .setMessage(msg)
            .setNegativeButton(R.string.close, null)
        if (bbox != null) {
            builder.setPositiveButton(R.string.coverage_show_area) { _, _ -> showArea(bbox, minZoom, maxZoom) }
        }
        if (args.getBoolean("showSwitchBt") && prevLayerId != -1L) {
            builder.setNeutralButton(R.string.coverage_previous_map) { _, _ -> switchTo(prevLayerId) }
        }
        return builder.create()
    }

    private fun showArea(bbox: BoundingBox, minZoom: Int, maxZoom: Int) {
        val mapView = activity?.findViewById<View>(ViewIds.mapView) as? ScreenTileMapView2 ?: return
        mapView.setMapCenter(bbox.getCenter())
        // The fitting zoom is clamped to the layer's range; maxOf keeps the range valid, e.g. minz
        // 5 with a missing maxz (read as 0) gives 5..5 instead of a throwing coerceIn.
        mapView.zoomTo(mapView.getZoomLevelFor(bbox).coerceIn(minZoom, maxOf(minZoom, maxZoom)))
    }

    private fun switchTo(layerId: Long) {
        val act = activity ?: return
        // An unknown id, or an activity without LayerSelector.Callback, leaves the map unchanged;
        // -1 is passed as the map view index.
        val info = LayerManager.getInstance(act).getLayerInfos().firstOrNull { it.id == layerId } ?: return
        (act as? LayerSelector.Callback)?.onLayerSelected(info, -1)
    }
}
