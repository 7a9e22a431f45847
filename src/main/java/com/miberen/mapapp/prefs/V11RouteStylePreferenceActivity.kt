/*
 * Previews the route style preferences edited in the attached fragment on a route layer taken from
 * the map's overlay manager. When the map is ready, drawRouteLayer looks up the requested or
 * newest stored route on the IO dispatcher, fits the layer to it and zooms there. Without a route
 * or a layer, it fits a two-point sample line through the visible area instead. Preference changes
 * only redraw the map.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapView
import com.miberen.mapapp.P2PRouteOverlay as RouteLayer
import com.miberen.mapapp.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo.GeoPoint
import app.routes.RouteStore

/**
 * The activity to configure and show a sample route layer.
 */
class V11RouteStylePreferenceActivity : BaseMapPreferenceActivity(LayoutIds.V11_route_style) {

    private lateinit var styleFragment: V11RouteStylePreferenceFragment

    private var layer: RouteLayer? = null

    /**
     * -1 means no route was passed, so the newest stored route is shown.
     */
    private var routeId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        styleFragment =
            supportFragmentManager.findFragmentById(ViewIds.V11_fRouteStyleLeftSideView) as V11RouteStylePreferenceFragment
        routeId = intent.getLongExtra("routeId", routeId)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // None of these keys pass a value to the layer; each one only triggers a redraw.
        when (key) {
            "pref_route_style_show_end_icon",
            "pref_route_style_show_start_icon" -> mapHost().redraw()
            "pref_route_style_line_width_int" -> mapHost().redraw()
        }
    }

    override fun onMapReady(mapView: MapView) {
        drawRouteLayer(mapHost().getMapView())
    }

    private fun drawRouteLayer(mapView: MapView) {
        val ctx = applicationContext
        val routeStore = RouteStore.getInstance(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            // The cast throws if slot 10 holds another overlay type; a null result leaves layer
            // null.
            layer = mapHost().getOverlayManager().getOverlay(10) as RouteLayer?

            val bbox = withContext(Dispatchers.IO) {
                val info = if (routeId != -1L) {
                    routeStore.getRoute(routeId)
                } else {
                    routeStore.queryRoutes(
                        "itemType =?", arrayOf("0"),
                        "_id DESC", "1"
                    ).firstOrNull()
                }
                if (info != null) {
                    // Yields the bounding box used for zooming. It is null when the layer is
                    // absent, which leads to the sample-line branch.
                    layer?.fitToRouteIds(longArrayOf(info.id))
                } else null
            }

            if (bbox != null) {
                mapView.doDraw = true
                mapHost().zoomToBox(bbox)
            } else {
                mapView.doDraw = true
                mapView.recycle()
                // no stored route: show a sample route through the visible map area
                (mapView as View).postDelayed({
                    val visBBox = mapView.getVisibleBoundingBox()

                    // Example: a visible box with south 40, north 44, west 10 and east 14 gives
                    // hFactor 1 and wMid 2. The line then runs at longitude 12 from latitude 45 to
                    // 39, a quarter span past the top and bottom edges.
                    val hFactor = visBBox.latSpan / 4.0
                    val wFactor = visBBox.lonSpan / 4.0
                    val wMid = 2 * wFactor
                    val result = arrayListOf(
                        GeoPoint(visBBox.west + wMid, visBBox.north + hFactor),
                        GeoPoint(visBBox.west + wMid, visBBox.south - hFactor)
                    )

                    // Without a layer, nothing is fitted and no zoom follows.
                    val b = layer?.fitToPoints(result)
                    b?.let { mapHost().zoomToBox(it) }

                    mapView.recycle()
                }, 250)
            }
        }
    }

    companion object
}
