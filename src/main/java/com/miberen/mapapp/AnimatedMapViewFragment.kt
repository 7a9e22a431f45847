/*
 * Hosts a tile map view as a fragment and adds a route layer, a route debug overlay, a waypoint
 * overlay and an optional bounding-box mask on top of it. onCreate reads the start position, zoom
 * range and layer from the arguments, and onCreateView uses them to initialise the map view.
 * Public fit and zoom calls either animate the map view at once or go through runWhenMapReady,
 * which holds a single deferred action. onMapReady runs that action and plays the start zoom
 * animation. The fragment also listens to waypoint export events so it can redraw a waypoint after
 * its export finishes.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.routes.LayerManager
import app.routes.WaypointDatabase
import res.Dimens
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3 as IGeoPoint
import model.Waypoint
import overlays.FrameOverlay
import com.miberen.mapapp.projection.Projection
import app.util.ErrorLogger
import app.util.RouteMetrics
import map.waypoint.WaypointOverlay
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Fragment that wraps a mapview and has an optional mask.
 */
class AnimatedMapViewFragment : Fragment(), TileMapViewCallback, ExportListener {

    /**
     * Assigned in onCreateView and released in onDestroyView; any call that reaches it before
     * onCreateView throws, because it is lateinit.
     */
    lateinit var mapView: ScreenTileMapView2
    private var maskOverlay: FrameOverlay? = null
    private lateinit var favButton: FloatingActionButton
    private lateinit var mapLabelViewGroup: ViewGroup
    private lateinit var mapLabelTextView: TextView
    private lateinit var wpMan: WaypointDatabase

    /**
     * Initial map centre; a startWp argument overrides a startPos argument.
     */
    private var startPos: GeoPoint? = null
    private var startWp: Waypoint? = null
    /**
     * Fractional zoom levels that onMapReady animates between when a start position exists; they
     * are clamped there to the layer's range.
     */
    private var zoomStart = 8.0
    private var zoomEnd = 12.0

    private lateinit var waypointOverlay: WaypointOverlay
    lateinit var routeOverlay: RouteLayer
        private set
    lateinit var routeDebugOverlay: RouteDebugOverlay

    private val tagMap = HashMap<Any, Any?>()
    private var layerIdDefault: Long = 1
    /**
     * -1 means no layer was passed in the arguments, and onCreateView then falls back to the layer
     * id stored in preferences.
     */
    private var layerId: Long = -1
    private var wpMapIconId: Int = -1
    private val visitedWaypoints = ArrayList<GeoPoint>()

    var rootClickListener: View.OnClickListener? = null

    private var mapLabel: CharSequence? = null

    /**
     * Set only at the end of onMapReady; until then map work is queued through runWhenMapReady.
     */
    private var mapReady = false

    /**
     * Holds at most one deferred action, which onMapReady runs.
     */
    private var pendingMapAction: TileMapPreviewFragment.MapViewReadyCallback? = null

    /**
     * Runs the callback at once when the map is ready; otherwise it replaces any earlier pending
     * action, so of several calls made before the map is ready only the last one runs.
     */
    private fun runWhenMapReady(r: TileMapPreviewFragment.MapViewReadyCallback) {
        if (mapReady) {
            r.onMapViewReady(mapView)
        } else {
            // Just assign the latest pending action.
            pendingMapAction = r
        }
    }

    /**
     * @see ExportListener.onItemStarted
     */
    override fun onItemStarted(type: ExportListener.ExportItemType, ids: LongArray) {
        /* ignored */
    }

    /**
     * @see ExportListener.onItemFinished
     */
    override fun onItemFinished(type: ExportListener.ExportItemType, ids: LongArray) {
        // Only waypoint exports with at least one id are handled; the waypoint found for the id
        // list is redrawn in the overlay, and nothing happens when no waypoint matches.
        if (ExportListener.ExportItemType.WAYPOINT == type && ids.isNotEmpty()) {
            val wp = wpMan.findWaypoint(ids.toList())
            if (null != wp) waypointOverlay.updateWaypoint(wp)
        }
    }

    /**
     * @see TileMapViewCallback.onMapTouch
     */
    override fun onMapTouch(event: MotionEvent): Boolean {
        /* ignored */
        return false
    }

    /**
     * @see TileMapViewCallback.onMapScroll
     */
    override fun onMapScroll(x: Float, y: Float): Boolean {
        /* ignored */
        return false
    }

    /**
     * @see TileMapViewCallback.onZoomChanged
     */
    override fun onZoomChanged(newZoomLevel: Int) {
        /* ignored */
    }

    /**
     * @see TileMapViewCallback.onProjectionChanged
     */
    override fun onProjectionChanged(newProjection: Projection) {
        /* ignored */
    }

    /**
     * @see TileMapViewCallback.onMapLongPress
     */
    override fun onMapLongPress(event: MotionEvent) {
        /* ignored */
    }

    /**
     * @see TileMapViewCallback.onOverzoom
     */
    override fun onOverzoom(overzoomFactor: Float) {
        /* ignored */
    }

    override fun onHeadingChanged(heading: Float) {
        /* ignored */
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        /* ignored */
        return false
    }

    fun setMapLabel(label: CharSequence?) {
        // The label is stored even before the map is ready, so onCreateView can apply it once the
        // views exist.
        mapLabel = label
        if (mapReady) {
            updateMapLabel(label)
        }
    }

    private fun updateMapLabel(label: CharSequence?) {
        // Null, empty or whitespace-only labels hide the whole label group instead of showing an
        // empty box.
        if (label.isNullOrBlank()) {
            mapLabelViewGroup.visibility = View.GONE
        } else {
            mapLabelTextView.text = label
            mapLabelViewGroup.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (null != args) {
            // Each argument is read only when its key is present, so a missing key keeps the field
            // default (zoom 8.0 to 12.0, layer -1).
            if (args.containsKey("layerId"))
                layerId = args.getLong("layerId")
            if (args.containsKey("zoomStart"))
                zoomStart = args.getDouble("zoomStart")
            if (args.containsKey("zoomEnd"))
                zoomEnd = args.getDouble("zoomEnd")
            if (args.containsKey("wpMapIconId"))
                wpMapIconId = args.getInt("wpMapIconId")
            if (args.containsKey("startPos"))
                startPos = args.getParcelable("startPos")
            // A start waypoint wins over startPos: its position becomes the start, and onMapReady
            // later adds it to the waypoint overlay.
            if (args.containsKey("startWp")) {
                val wp = args.getParcelable<Waypoint>("startWp")
                if (null != wp) {
                    startPos = wp.asGeoPoint()
                    startWp = wp
                }
            }
        }

        wpMan = WaypointDatabase.getInstance(requireContext())
        // Registers for export events; the listener is removed in onDestroy, so it lasts for the
        // whole fragment lifetime rather than just the view's.
        wpMan.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.fragment_animated_map, container, false)

        mapView = view.findViewById(ResourceIds.mapView)
        favButton = view.findViewById(ResourceIds.favButton)
        mapLabelViewGroup = view.findViewById(ResourceIds.mapLabelGroup)
        mapLabelTextView = view.findViewById(ResourceIds.mapLabelText)

        mapLabel?.let {
            if (it.isNotBlank())
                updateMapLabel(it)
        }

        val ctx = requireContext()

        // The preference is read only when no layer id came in the arguments; if neither supplies
        // one, -1 is passed to getLayer.
        if (layerId == -1L) {
            // no layer id, look for the stored layer
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            layerId = prefs.getLong("map.layer.id", -1L)
        }

        val cacheRootDir = MapAppUtils.getCacheRootDir(ctx)
        val layerManager = LayerManager.getInstance(ctx)
        val initialLayer = layerManager.getLayer(ctx, layerId)

        val center = startWp?.asGeoPoint() ?: startPos ?: GeoPoint(0.0, 0.0)
        // The !! throws if getLayer returns null for the chosen id. The centre is the start
        // waypoint, else startPos, else latitude and longitude 0, 0.
        mapView.initMapView(ctx, cacheRootDir, initialLayer!!, this, center, 0)

        // Overlays are moved to the top in this order: route, route debug, then waypoints.
        routeOverlay = RouteLayer.getInstance(ctx)
        mapView.moveOverlayToTop(routeOverlay)
        routeDebugOverlay = RouteDebugOverlay(ctx)
        mapView.moveOverlayToTop(routeDebugOverlay)

        waypointOverlay = WaypointOverlay(ctx, ctx.resources.getDimension(Dimens.labelPadding))
        mapView.moveOverlayToTop(waypointOverlay)

        // Button visibility, the button icon and the map's corner radius change only when their
        // keys are present.
        arguments?.let { args ->
            if (args.containsKey("fav_bt_show")) {
                val show = args.getBoolean("fav_bt_show")
                favButton.visibility = if (show) View.VISIBLE else View.GONE
            }
            if (args.containsKey("fav_bt_res_id"))
                favButton.setImageResource(args.getInt("fav_bt_res_id"))
            if (args.containsKey("rcradius")) {
                mapView.roundedCornersRadius = args.getFloat("rcradius", 0f)
            }
        }

        // Clicks reach the host only when the activity implements FavoriteClickListener; otherwise
        // they are dropped.
        favButton.setOnClickListener {
            activity?.let {
                if (it is FavoriteClickListener)
                    it.onFavoriteClick()
            }
        }

        view.setOnClickListener {
            rootClickListener?.onClick(it)
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        wpMan.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The map view is released together with the view hierarchy, while the waypoint listener
        // stays registered until onDestroy.
        mapView.release()
    }

    /** Animates from the current zoom level to [newZoom], at base scale [baseScale]. */
    fun animateZoom(newZoom: Int, baseScale: Float) {
        // Deferred until the map is ready. It zooms over 1500 ms from the controller's zoom level
        // at the moment the callback runs, not at the moment animateZoom was called.
        runWhenMapReady(object : TileMapPreviewFragment.MapViewReadyCallback {
            override fun onMapViewReady(mapView: MapViewController) {
                this@AnimatedMapViewFragment.mapView.baseScale = baseScale
                val set = AnimationSet()
                set.animations.add(ZoomAnimation(1500L, mapView.zoomLevel.toDouble(), newZoom.toDouble()))
                this@AnimatedMapViewFragment.mapView.startAnimation(set)
            }
        })
    }

    /** Zooms and centres the map on [bbox] and darkens the area around it. */
    fun fitBBoxMasked(bbox: BoundingBox) {
        // Zooms, centres and draws the box in mask mode.
        fitBBoxWithMask(bbox, true, Color.parseColor("#66000000"), true, true)
    }

    /**
     * Uses the same mask as fitBBoxMasked but leaves the zoom level and centre unchanged.
     */
    fun showBBoxAsMask(bbox: BoundingBox) {
        fitBBoxWithMask(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    fun fitRoutePoints(routePoints: List<GeoPoint>) {
        runWhenMapReady(object : TileMapPreviewFragment.MapViewReadyCallback {
            override fun onMapViewReady(mapView: MapViewController) {
                // Does nothing if boundsOf returns null; otherwise it centres on the bounds and
                // passes one less than countTilesIn to canZoomTo before recycle.
                routeOverlay.boundsOf(routePoints)?.let {
                    mapView.mapCenter = it.getCenter()
                    mapView.canZoomTo(mapView.countTilesIn(it) - 1)
                    mapView.recycle()
                }
            }
        })
    }

    /**
     * If the route is found, animate zoom and map center to the route.
     */
    fun fitRouteById(routeId: Long) {
        // Does nothing when boundsOfRoutes finds no bounds for the id. This call is not deferred,
        // so the map view must already exist.
        routeOverlay.boundsOfRoutes(longArrayOf(routeId))?.let {
            val set = AnimationSet()

            // Example: if zoomLevelToFit returns 9 for the 320 by 320 area, the target is 10 and
            // is raised to 12. The zoom then animates from 11 to 12 while the centre moves from
            // the box's north-west corner to its centre.
            var targetZoomLevel = RouteMetrics.zoomLevelToFit(it, 320, 320) + 1
            targetZoomLevel = Math.max(12, targetZoomLevel)
            val from = targetZoomLevel - 1.0

            set.animations.add(ZoomAnimation(1500L, from, targetZoomLevel.toDouble()))
            set.animations.add(MapCenterAnimation(1500L, it.getNorthWest(), it.getCenter()))

            mapView.startAnimation(set)
        }
    }

    fun applyZoom(newZoom: Int, baseScale: Float, animated: Boolean = false) {
        mapView.tiledMapLayer?.let {
            // A zoom outside the layer's minimum and maximum is ignored, and so is the whole call
            // when no tiled layer is set.
            if (newZoom >= it.minZoomLevel && newZoom <= it.maxZoomLevel) {
                mapView.baseScale = baseScale
                mapView.canZoomTo(newZoom)
            }
        }
    }

    override fun onMapReady(view: MapViewController) {
        // The pending action runs before mapReady becomes true.
        pendingMapAction?.onMapViewReady(mapView)

        // The start animation runs only when a start position was passed in the arguments.
        if (startPos != null) {
            startWp?.let {
                waypointOverlay.addWaypoint(it)
                visitedWaypoints.add(it.asGeoPoint())
            }

            val set = AnimationSet()
            mapView.tiledMapLayer?.let { layer ->
                val minZoom = layer.minZoomLevel
                val maxZoom = layer.maxZoomLevel

                // Only the integer part is clamped and the fraction is kept. With min 3 and max
                // 18, zoomStart 20.5 becomes 18.5 and 1.25 becomes 3.25, so the result can exceed
                // maxZoom by the fraction.
                if (zoomStart < minZoom || zoomStart > maxZoom) {
                    val ct = floor(zoomStart).toInt()
                    val part = zoomStart - ct
                    zoomStart = part + max(minZoom, min(maxZoom, ct))
                    ErrorLogger.i("zoomStart: $zoomStart")
                }
                if (zoomEnd < minZoom || zoomEnd > maxZoom) {
                    val ct = floor(zoomEnd).toInt()
                    val part = zoomEnd - ct
                    zoomEnd = part + max(minZoom, min(maxZoom, ct))
                    ErrorLogger.i("zoomEnd: $zoomEnd")
                }
            }

            // If no tiled layer is set, the unclamped values are used.
            set.animations.add(ZoomAnimation(1500L, zoomStart, zoomEnd))
            mapView.startAnimation(set)
        }
        mapReady = true
    }

    /**
     * Zoom and centre animate together over 1500 ms from the current state; this is not deferred
     * until the map is ready.
     */
    fun animateToCenterZoom(newZoom: Int, center: IGeoPoint) {
        val set = AnimationSet()
        set.animations.add(ZoomAnimation(1500L, mapView.zoomLevel.toDouble(), newZoom.toDouble()))
        set.animations.add(MapCenterAnimation(1500L, mapView.getMapCenter(), center))
        mapView.startAnimation(set)
    }

    fun fitSegment(segment: ArrayList<GeoPoint>) {
        val bbox = BoundingBox.fromPoints(segment)
        val segmentCenter = bbox.getCenter()
        val set = AnimationSet()

        // The zoom is at least 11. The zoom animation is left out when the map is already at the
        // target level, while the centre always animates to the centre of the segment's bounding
        // box.
        val targetZoomLevel = Math.max(11, RouteMetrics.zoomLevelToFit(bbox, 320, 320))
        if (targetZoomLevel != mapView.zoomLevel) {
            set.animations.add(ZoomAnimation(1500L, mapView.zoomLevel.toDouble(), targetZoomLevel.toDouble()))
        }

        val currentCenter = GeoPoint()
        mapView.getMapCenter(currentCenter)
        set.animations.add(MapCenterAnimation(1500L, currentCenter, segmentCenter))
        mapView.startAnimation(set)

        // The segment is also drawn by the debug overlay.
        routeDebugOverlay.setSegment(segment)
    }

    private fun fitBBoxWithMask(
        bbox: BoundingBox,
        asMask: Boolean,
        maskColor: Int,
        fitZoomLevel: Boolean,
        fitCenter: Boolean
    ) {
        runWhenMapReady(object : TileMapPreviewFragment.MapViewReadyCallback {
            override fun onMapViewReady(mapView: MapViewController) {
                if (fitZoomLevel) {
                    // Uses the same zoom rule as fitRoutePoints: one less than countTilesIn for
                    // the box.
                    mapView.canZoomTo(mapView.countTilesIn(bbox) - 1)
                }

                if (fitCenter) {
                    mapView.mapCenter = bbox.getCenter()
                }

                // The overlay is created only once, and later calls only move its bounds, so
                // asMask and maskColor take effect on the first call alone. activity!! throws if
                // the fragment is detached when the callback runs.
                if (null == maskOverlay) {
                    val overlay = FrameOverlay(activity!!, bbox)
                    if (asMask) {
                        overlay.mode = FrameOverlay.Mode.MASK
                        overlay.maskColor = maskColor
                    }
                    mapView.moveOverlayToTop(overlay)
                    maskOverlay = overlay
                } else {
                    maskOverlay?.setBounds(bbox)
                }

                mapView.recycle()
            }
        })
    }

    /**
     * Implemented by the host activity to receive favourite-button clicks.
     */
    interface FavoriteClickListener {

        fun onFavoriteClick()
    }

    companion object
}
