/*
 * Shows a route navigation overlay on the map as a live preview while its style preferences are
 * edited in the attached fragment. Once the map is ready, drawRouteOverlay creates the overlay on
 * the main thread and loads a route on the IO dispatcher. It then attaches that route, or builds a
 * two-point sample route when none is found. The overlay field is shared by that loader,
 * applyColor and onSharedPreferenceChanged, and until the loader has set it, style changes only
 * redraw the map.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapView
import com.miberen.mapapp.StylePrefsDefaults
import com.miberen.mapapp.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo.BoundingBox
import geo.GeoPoint
import model.Route
import model.RouteInfo
import overlays.NavRouteOverlay
import overlays.RouteOverlayFactory
import app.routes.RouteStore

/**
 * The activity to configure and show a sample route navigation overlay.
 */
class V11RouteNavigationStylePreferenceActivity :
    BaseMapPreferenceActivity(LayoutIds.V11_route_nav_style) {

    private lateinit var styleFragment: V11RouteNavigationStylePreferenceFragment

    private var overlay: NavRouteOverlay? = null

    /**
     * -1 means no route was requested, in which case the newest stored route is used instead.
     */
    private var routeId = -1L

    /**
     * Sets the overlay color and redraws the map.
     */
    fun applyColor(newColor: Int) {
        // This is a no-op until drawRouteOverlay has created the overlay, but the redraw still
        // runs.
        overlay?.color = newColor
        mapHost().redraw()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        styleFragment =
            supportFragmentManager.findFragmentById(ViewIds.V11_fLeftSideView) as V11RouteNavigationStylePreferenceFragment
        // The extra falls back to the current value, so a missing "routeId" keeps -1.
        routeId = intent.getLongExtra("routeId", routeId)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the line width key is handled here; color changes reach the overlay through
        // applyColor, called from the fragment.
        sharedPreferences ?: return
        val ctx = applicationContext

        when (key) {
            "pref_route_nav_style_line_width_int" -> {
                val w = StylePrefsDefaults.getRouteNavLineWidth(ctx, sharedPreferences)
                overlay?.lineWidth = w
                mapHost().redraw()
            }
        }
    }

    override fun onMapReady(mapView: MapView) {
        // Uses the host's map view rather than the parameter passed in.
        drawRouteOverlay(mapHost().getMapView())
    }

    private fun drawRouteOverlay(mapView: MapView) {
        val ctx = applicationContext
        val routeStore = RouteStore.getInstance(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            // The overlay is created before the IO work so that preference callbacks have a target
            // as early as possible.
            this@V11RouteNavigationStylePreferenceActivity.overlay = NavRouteOverlay(ctx)

            val bbox = withContext(Dispatchers.IO) {
                val info = if (routeId != -1L) {
                    routeStore.getRoute(routeId)
                } else {
                    // Picks the row with the highest _id (limit "1") whose itemType is "0";
                    // firstOrNull yields null when no row matches.
                    routeStore.queryRoutes(
                        "itemType =?", arrayOf("0"),
                        "_id DESC", "1"
                    ).firstOrNull()
                }
                if (info != null) {
                    val tracker = RouteOverlayFactory.createFromInfo(
                        this@V11RouteNavigationStylePreferenceActivity, info, useDarkUI = false
                    )
                    // The overlay is only touched on the main thread, so the IO block switches
                    // back to attach the route.
                    withContext(Dispatchers.Main) {
                        this@V11RouteNavigationStylePreferenceActivity.overlay?.let { o ->
                            o.route = tracker
                            mapView.moveOverlayToTop(o)
                        }
                    }
                    // This bbox becomes the zoom target; null from the else branch selects the
                    // sample route below.
                    tracker.bbox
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

                    // Example: a visible box with west 10, east 14, south 40 and north 44 gives
                    // hFactor 1 and wMid 2. Both points then sit at longitude 12, at latitudes 45
                    // and 39, forming a vertical line that reaches a quarter span past each edge.
                    // The map is then zoomed to the box of those two points.
                    val hFactor = visBBox.latSpan / 4.0
                    val wFactor = visBBox.lonSpan / 4.0
                    val wMid = 2 * wFactor
                    val result = listOf(
                        GeoPoint(visBBox.west + wMid, visBBox.north + hFactor),
                        GeoPoint(visBBox.west + wMid, visBBox.south - hFactor)
                    )

                    // The sample route uses id -1, the same value that marks "no requested route"
                    // above.
                    val info = RouteInfo(-1, "")
                    val b = BoundingBox.fromPoints(result)
                    val route = Route(info, b, result, result)
                    val tracker = RouteOverlayFactory.create(route, useDarkUI = false)
                    overlay?.let { o ->
                        o.route = tracker
                        mapView.moveOverlayToTop(o)
                    }

                    mapHost().zoomToBox(b)

                    mapView.recycle()
                }, 250)
            }
        }
    }

    companion object
}
