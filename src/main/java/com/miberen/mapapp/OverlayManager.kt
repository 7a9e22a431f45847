/*
 * Keeps at most one instance of each map overlay kind, built the first time it is asked for and
 * addressed by an integer type code, and puts it on the map view at the layer or stack position
 * that kind needs. Callers get an overlay through getOverlay or getOrCreateOverlay, which cache it
 * in a field or in the shared OverlayHolder. They drop it through removeOverlay, which takes it
 * off the map, cleans it up and clears the slot. typeCodeOf maps an overlay class back to its
 * code: saveOverlays and restoreOverlays use that code as a bundle key, and
 * updateOverlaysForFlags, getOverlayTitle and getSelectableOverlays use it to sort overlays.
 * Preference changes, tracking flags, location and navigation updates, and database export events
 * are passed only to the overlays that exist at that moment. The preference listener is registered
 * on construction and each database listener when the waypoint or track overlay is first created;
 * releaseListeners, also run by destroy, undoes all three.
 */
package com.miberen.mapapp

import app.util.StringUtils as StringHelper
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import common.CommonDimens
import app.routes.AppDatabase as TrackDatabase
import app.routes.RouteStore
import app.routes.WaypointDatabase
import layers.AccuracyOverlay
import layers.BBoxOverlay
import layers.BearingOverlay
import drawing.DrawingContainer
import overlays.FrameOverlay
import layers.GotoOverlay
import layers.GroundOverlay
import layers.LabelOverlay
import layers.LocationOverlay
import layers.MarkerOverlay
import layers.RangeOverlay
import layers.SurfaceImageOverlay
import layers.TrackOverlay
import geo.LocationSource as Orientation
import geo.GeoPoint
import com.miberen.mapapp.CoordinateGridOverlay as GridOverlay
import com.miberen.mapapp.LiveTrackOverlay as LiveTrackOverlay2
import com.miberen.mapapp.MapViewController as MapViewApi
import nav.NavArrowOverlay
import overlays.NavRouteOverlay
import navigation.NavigationState as NavigationUpdateInfo
import map.waypoint.CenterCoordsOverlay
import map.waypoint.ExtraOverlay
import com.miberen.mapapp.overlays.SearchResultsOverlay as ScaleOverlay
import overlays.WaypointIconsOverlay
import map.waypoint.WaypointOverlay as WaypointsOverlay
import res.AppStrings
import res.ColorRes
import res.DimenRes
import app.util.ErrorLogger
import app.util.MenuFlags as FlagUtils
import java.util.ArrayList
import java.util.HashSet

/**
 * Class handling the creation and putting and removing the overlays, taking
 * their z-order into account.
 *
 * @param overlayHolder holds the ground overlay, the navigation route overlay
 *        and the waypoint icons overlay.
 */
class OverlayManager @JvmOverloads constructor(
    ctx: Context, private val mapView: MapViewApi, private val overlayHolder: OverlayHolder? = null
) : ExportListener, OnSharedPreferenceChangeListener {

    /**
     * Holds the available overlays.
     */
    private var labelOverlay: LabelOverlay? = null
    /**
     * Type 26 in getOrCreateOverlay and removeOverlay.
     */
    private var compassOverlay: CompassOverlay? = null
    /**
     * ScaleOverlay is the import alias of SearchResultsOverlay. This slot is type 28 and is also
     * what getSearchResultsOverlay returns.
     */
    private var scaleOverlay: ScaleOverlay? = null
    private var bearingOverlay: BearingOverlay? = null
    private var accuracyOverlay: AccuracyOverlay? = null
    private var waypointsOverlay: WaypointsOverlay? = null
    private var trackOverlay: TrackOverlay? = null
    /**
     * Holds either a BreadcrumbsTrackOverlay or a LiveTrackOverlay2, both type 5.
     * refreshLiveTrackStyle swaps one for the other when the style preference no longer matches.
     */
    private var liveTrackOverlay: AbstractTileOverlay? = null
    private var locationOverlay: LocationOverlay? = null
    private var gotoOverlay: GotoOverlay? = null
    /**
     * Type 10, the point-to-point route. It is a separate slot from routeLineOverlay, which is
     * type 9.
     */
    private var routeOverlay: P2PRouteOverlay? = null
    private var navArrowOverlay: NavArrowOverlay? = null
    private var rangeOverlay: RangeOverlay? = null
    private var gridOverlay: GridOverlay? = null
    private var surfaceImageOverlay: SurfaceImageOverlay? = null
    private var scaleBarOverlay: ScaleBarOverlay? = null
    private var centerCoordsOverlay: CenterCoordsOverlay? = null
    private var frameOverlay: FrameOverlay? = null
    private var bboxOverlay: BBoxOverlay? = null
    private var markerOverlay: MarkerOverlay? = null
    /**
     * Type 9. It is one of the EXCLUDED_TYPES, so updateOverlaysForFlags always keeps it and
     * getSelectableOverlays never lists it.
     */
    private var routeLineOverlay: RouteEditOverlay? = null
    private var extraOverlay: ExtraOverlay? = null

    /**
     * Every overlay, resource and database lookup goes through the application context, so the
     * overlays built here never receive the context passed to the constructor.
     */
    private val appContext = ctx.applicationContext

    /*
     * Register to receive preference change events
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

    init {
        // Registered for the whole life of the manager. The matching unregister call is in
        // releaseListeners, which destroy also calls.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /*
     * Only register to get updates from the WP DB if the waypoints overlay is added.
     */

    private var waypointListenerAttached = false

    /**
     * Adds this manager as a waypoint database listener at most once. The flag makes repeated
     * creation of the waypoints overlay harmless and tells releaseListeners whether there is
     * anything to remove.
     */
    private fun attachWaypointListener() {
        if (!waypointListenerAttached) {
            WaypointDatabase.getInstance(appContext).addListener(this)
            waypointListenerAttached = true
        }
    }

    /*
     * Only register to get updates from the track DB if the track overlay is added.
     */

    private var trackListenerAttached = false

    /**
     * Same guard as for waypoints, for the track database. The flag is reset only by
     * releaseListeners.
     */
    private fun attachTrackListener() {
        if (!trackListenerAttached) {
            TrackDatabase.getInstance(appContext).addListener(this)
            trackListenerAttached = true
        }
    }

    /**
     * Checks if the overlay style/type matches the style which was defined by the user
     * and only if they are not equal creates a new instance of <code>LiveTrackOverlay</code>
     */
    private fun refreshLiveTrackStyle() {
        // Does nothing while no live-track overlay exists; the first one is built by
        // getOrCreateOverlay(5) through createLiveTrackStyle.
        val trTyp = this.liveTrackOverlay ?: return

        val isTypeBC = prefs.getBoolean("pref_live_track_style_type_bc", false)
        val r = appContext.resources
        // Rebuilds only when the preference and the current class disagree. For example, with the
        // preference true and a LiveTrackOverlay2 in place, the old overlay is taken off the map
        // and cleaned up, then the breadcrumbs variant goes on top. When they already agree,
        // nothing changes.
        if ((!isTypeBC && trTyp is BreadcrumbsTrackOverlay) || (isTypeBC && trTyp is LiveTrackOverlay2)) {
            mapView.removeOverlayCompletely(trTyp)
            trTyp.cleanup()
            val newOverlay = createLiveTrackStyle(r)
            liveTrackOverlay = newOverlay
            mapView.moveOverlayToTop(newOverlay)
        }
    }

    /**
     * Creates an instance of <code>LiveTrackOverlay</code> based on user settings.
     */
    private fun createLiveTrackStyle(res: Resources): AbstractTileOverlay {
        // Same key and default as refreshLiveTrackStyle, so a freshly built overlay always passes
        // that method's class check.
        val isTypeBC = prefs.getBoolean("pref_live_track_style_type_bc", false)
        val liveTrackColor = prefs.getInt("pref_live_track_style_color", ContextCompat.getColor(appContext, AppColors.liveTrackDefault))

        val trTyp: AbstractTileOverlay
        if (isTypeBC) {
            // The breadcrumbs style is sized by screen density. The line style below takes its
            // width from the live-track line-width preference and also honors the start-icon
            // setting.
            trTyp = BreadcrumbsTrackOverlay(appContext, liveTrackColor, res.displayMetrics.density, MapIconProvider.SymbolType.TrackSegmentStart)
        } else {
            val mgr = StylePrefsDefaults.getLiveTrackLineWidth(appContext, prefs)
            trTyp = LiveTrackOverlay2(appContext, liveTrackColor, mgr, MapIconProvider.SymbolType.TrackSegmentStart).apply {
                showStartIcon = prefs.getBoolean("pref_live_track_style_show_start_icon", true)
            }
        }
        return trTyp
    }

    /**
     * Creates the name of the layer
     */
    private fun layerName(layerNum: Int): String {
        // The bundle key prefix for one overlay's saved state; type 3 gives "layer3". saveOverlays
        // and restoreOverlays must both build it this way.
        return "layer$layerNum"
    }

    /**
     * Get the text size that was configured by user.
     */
    private fun readTextSize(key: String, defValue: String? = "normal"): Float {
        val r = appContext.resources
        val idDefault = DimenRes.textSizeNormal
        // The return inside let leaves readTextSize directly. "large" and "small" pick their own
        // dimensions, and any other stored string falls to the normal size. A null from getString,
        // possible only with a null default, also gives the normal size.
        return prefs.getString(key, defValue)?.let { stringVal ->
            return when (stringVal) {
                "large" -> r.getDimension(DimenRes.textSizeLarge)
                "small" -> r.getDimension(MapAppDimenIds.textSizeSmall)
                else -> r.getDimension(idDefault)
            }
        } ?: r.getDimension(idDefault)
    }

    /**
     * Reconstructs overlays by rebuilding the overlay and initializing it from the saved state.
     */
    fun restoreOverlays(ctx: Context, inState: Bundle) {
        // These are the type codes written by saveOverlays, in the order the overlays were found
        // on the map. A missing list restores no typed overlay, but the holder overlays below are
        // still re-added.
        val overlayTypes = inState.getIntegerArrayList("overlays")
        overlayTypes?.forEach { type ->
            getOverlay(type)?.apply {
                // getOverlay has already created the overlay and put it on the map. Its saved
                // state is then applied to that live instance under the same "layerN" key it was
                // saved with.
                restoreInstanceState(ctx, inState, layerName(type))
                // The saved state only carries the id list; the track data itself is reloaded from
                // the database.
                if (this is TrackOverlay) {
                    /** need to get the tracks from the DB and add them */
                    getTrackIds()?.let { ids ->
                        val trackDb = TrackDatabase.getInstance(ctx)
                        // The color index is the position in the saved id list, skipped entries
                        // included. The track at position 0 gets the preference color and the
                        // others cycle through colorForIndex.
                        for (trackIdx in ids.indices) {
                            val id = ids[trackIdx]
                            // An id of -1 is skipped, and so is any id for which the database
                            // returns no track.
                            if (id != -1L) {
                                trackDb.getTrack(id)?.let { track ->
                                    addTrack(track, trackColorForIndex(prefs, ctx, trackIdx))
                                }
                            }
                        }
                    }
                }
            }
        }

        // The holder overlays are not in the saved type list, so they are put back on the map from
        // the holder. Ground and waypoint-icon overlays go on the ground layer and the navigation
        // route goes on top.
        overlayHolder?.let { oh ->
            oh.groundOverlay?.apply { mapView.addOverlayToLayer(this, MapViewApi.OverlayLayer.GROUND) }
            oh.wpIconsOverlay?.apply { mapView.addOverlayToLayer(this, MapViewApi.OverlayLayer.GROUND) }
            oh.navRouteOverlay?.apply { mapView.moveOverlayToTop(this) }
        }
    }

    /**
     * Saves the overlays.
     */
    fun saveOverlays(outState: Bundle) {
        /* find out the currently active overlays... */

        val mapOverlaysList = mapView.getMapOverlays()
        // View overlays are appended after map overlays. This fixes the order of the saved type
        // list and therefore the order of restoration.
        val viewOverlaysList = mapView.getViewOverlays()
        val overlays = ArrayList<DrawingContainer>()
        overlays.addAll(mapOverlaysList)
        overlays.addAll(viewOverlaysList)

        /* prepare arrays */
        val tmpIntArray = ArrayList<Int>()

        /** handle each overlay */
        overlays.forEach { currOl ->
            val currOlCls = currOl::class.java
            // Accuracy and range overlays are never saved; getOrCreateOverlay rebuilds them on
            // demand. The comparisons use the exact class, as typeCodeOf does.
            if (AccuracyOverlay::class.java == currOlCls || RangeOverlay::class.java == currOlCls) { // skip it
            } else if (SurfaceImageOverlay::class.java == currOlCls) {
                // not saved, only cleaned up
                (currOl as SurfaceImageOverlay).cleanup()
            } else {
                // typeCodeOf returns -1 for classes it does not map, including subclasses of
                // mapped overlays. Those overlays are neither saved nor listed.
                val typ = typeCodeOf(currOl::class.java)
                if (-1 != typ) {
                    // The key from layerName(typ) must match what restoreOverlays reads back.
                    currOl.saveInstanceState(outState, layerName(typ))
                    tmpIntArray.add(typ)
                }
            }
        }

        /* save stuff */
        outState.putIntegerArrayList("overlays", tmpIntArray)
    }

    /**
     * Sets an existing overlay to the given active state. A surface image overlay
     * is removed instead of being deactivated.
     *
     * @param ol The overlay instance.
     * @param state `true` to make the overlay active; `false` otherwise.
     * @return `true` if the overlay has been removed.
     */
    fun setOverlayActive(ol: DrawingContainer?, state: Boolean): Boolean {
        // A null overlay, which getOverlay returns for unknown codes, is ignored and reported as
        // not removed.
        if (ol == null) return false

        if (!state) {
            // Only deactivation looks at the type; activation always goes through setEnabled.
            val olId = typeCodeOf(ol::class.java)
            // 101 is the code typeCodeOf gives SurfaceImageOverlay, so switching that overlay off
            // removes and frees it. For example, setOverlayActive(surface, false) returns true,
            // while setOverlayActive(grid, false) only disables the grid and returns false.
            if (olId == 101) {// Surface Image Overlay
                removeOverlay(olId)
                return true
            }
        }

        // The overlay stays on the map and in its field; only its enabled state changes.
        ol.setEnabled(state)

        // Redraws the map after the state change.
        mapView.recycle()

        return false
    }

    /**
     * Sets the overlays' display state out of the given tracking flags.
     *
     * @param trkF The flags.
     */
    fun onTrackingFlags(trkSvc: TrackingService.TrackingControl?, trkF: Int, oldTrkF: Int) {
        /* tracking */
        when {
            // Only the first matching branch of this when runs, so flags that have both 128 and
            // 256 set only reach onTrackStarted.
            FlagUtils.hasFlag(trkF, 128) -> {
                (getOverlay(5) as AbstractTileOverlay).onTrackStarted()
                // Called for its side effect: it creates the location overlay (type 6) if it is
                // absent.
                getOverlay(6)
            }

            // The cast relies on getOverlay(5) creating the live-track overlay when it is absent,
            // which getOrCreateOverlay does.
            FlagUtils.hasFlag(trkF, 256) -> {
                (getOverlay(5) as AbstractTileOverlay).onTrackContinued()
            }

            // When neither start nor continue matched and bit 2 is clear, an existing live-track
            // overlay is removed and cleaned up.
            !FlagUtils.hasFlag(trkF, 2) && hasOverlay(5) -> {
                removeOverlay(5)
            }
        }

        /* goto */
        if (FlagUtils.hasFlag(trkF, 512)) {
            // Without a tracking service, the goto overlay is neither updated nor removed.
            if (trkSvc != null) {
                try {
                    val loc = trkSvc.getGotoLocation()
                    val target = trkSvc.getGotoName()
                    // The target is set only when the service returns both a location and a name.
                    // Either way the location overlay is ensured next.
                    if (loc != null && target != null) {
                        (getOverlay(7) as GotoOverlay).apply {
                            setGotoTarget(loc, target)
                        }
                    }
                    getOverlay(6)
                } catch (re: RemoteException) {
                    // A failing remote call is logged, and the route and marker sections below
                    // still run.
                    ErrorLogger.log(re)
                }
            }
        } else if (!FlagUtils.hasFlag(trkF, 16) && hasOverlay(7)) {
            // The goto overlay is kept while bit 16 is set, even when 512 is clear.
            removeOverlay(7)
        }

        /* route */
        if (FlagUtils.hasFlag(trkF, 1024)) {
            // Creates the route overlay if needed and moves its current point to the one the
            // service reports. A null service or a null point leaves the overlay untouched.
            try {
                trkSvc?.getRoutePoint()?.let { route ->
                    (getOverlay(10) as P2PRouteOverlay?)?.apply {
                        setCurrentPoint(route)
                    }
                }
            } catch (re: RemoteException) {
                ErrorLogger.log(re)
            }
        } else if (!FlagUtils.hasFlag(trkF, 32)) {
            // Only an existing route overlay is touched; none is created just to clear its point.
            if (hasOverlay(10)) {
                (getOverlay(10) as P2PRouteOverlay).apply {
                    // Clears the point through the field, which holds the same instance
                    // getOverlay(10) has just returned.
                    routeOverlay?.setCurrentPoint(null)
                }
            }
        }

        /* pos marker */
        if (FlagUtils.hasFlag(trkF, 4096)) {
            // Bit 4096 only ensures that the location overlay exists.
            getOverlay(6)
        }

        /* no flags set: clear the orientation */
        if (trkF == 0x00) {
            // With no flag at all, the position marker keeps its place but loses its heading. The
            // overlay is not created for this.
            locationOverlay?.setOrientation(null)
        }
    }

    /**
     * Remove and recycle all overlays that don't match the given tracking flag.
     *
     * @param trkF The "filter" tracking flag.
     */
    @Synchronized
    fun updateOverlaysForFlags(trkF: Int) {
        // Overlays that are kept.
        val keepRemoved = HashSet(EXCLUDED_TYPES)

        // Each check adds one overlay type plus the location overlay (6) to the kept set. 528 is
        // 512 + 16, the values onTrackingFlags tests for the goto overlay; 130 is 128 + 2, tested
        // for the live track; 1056 is 1024 + 32, tested for the route. Whether one bit or all bits
        // must be set is decided by FlagUtils.hasFlag.
        if (FlagUtils.hasFlag(trkF, 528)) {
            keepRemoved.add(7)
            keepRemoved.add(6)
        }
        if (FlagUtils.hasFlag(trkF, 130)) {
            keepRemoved.add(5)
            keepRemoved.add(6)
        }
        if (FlagUtils.hasFlag(trkF, 1056)) {
            keepRemoved.add(10)
            keepRemoved.add(6)
        }

        // Set when at least one removal was attempted, so the map gets one extra redraw at the
        // end.
        var change = false
        // The loop runs over this copy, so removeOverlay can change the map view's lists during
        // the iteration.
        val allO = ArrayList<DrawingContainer>()
        allO.addAll(mapView.getMapOverlays())
        allO.addAll(mapView.getViewOverlays())

        for (o in allO) {
            // An overlay of unmapped class gives -1, which is never in the kept set.
            // removeOverlay(-1) removes nothing, but change still becomes true.
            val currOID = typeCodeOf(o::class.java)
            if (!keepRemoved.contains(currOID)) {
                // Removal goes by type code, so it acts on the instance held in this manager's
                // field or holder slot and cleans it up wherever removeOverlay does.
                removeOverlay(currOID)
                change = true
            }
        }

        if (change) {
            mapView.recycle()
        }
    }

    /**
     * Returns a string that represents the given overlay: Either the name
     * returned by the [DrawingContainer] implementation or a pre-defined
     * string of the given overlay type
     */
    fun getOverlayTitle(ctx: Context, ol: DrawingContainer?): String {
        // A null overlay gets the untitled string.
        return if (ol == null) {
            StringHelper.getString(ctx, AppStrings.untitled)
        } else ol.getName(ctx) ?: when (typeCodeOf(ol::class.java)) {
            // Appends the waypoint count, e.g. "(12)".
            2 -> ctx.getString(AppResourceIdsE.waypoints) + " (" + (ol as WaypointsOverlay).size() + ")"
            3 -> {
                val tOl = ol as TrackOverlay
                val nTracks = tOl.getTrackCount()
                val nSegments = tOl.getSegmentCount()

                // One track with at most one segment gets the singular title. For example, 3
                // tracks with 2 segments give the tracks title with both quantity strings in
                // parentheses, while 3 tracks with 1 segment list only the track count.
                if (nTracks <= 1 && nSegments <= 1) {
                    ctx.getString(AppStrings.track)
                } else ctx.resources.let { r ->
                    StringBuilder().apply {
                        append(ctx.getString(AppResourceIdsE.tracks))
                        append(" (")
                        append(r.getQuantityString(AppResourceIdsC.tracksCount, nTracks, nTracks))
                        if (nSegments > 1) {
                            append(", ")
                            append(r.getQuantityString(AppResourceIdsC.segmentsCount, nSegments, nSegments))
                        }
                        append(")")
                    }.toString()
                }
            }
            5 -> ctx.getString(AppResourceIdsE.liveTrack)
            6 -> ctx.getString(AppStrings.positionMarker)
            7 -> ctx.getString(AppResourceIdsE.gotoTarget)
            // Both route kinds, 9 and 10, share one title, as do the marker and label types, 24
            // and 25.
            9, 10 -> ctx.getString(AppResourceIdsE.route)
            12 -> ctx.getString(AppResourceIdsE.grid)
            24, 25 -> ctx.getString(AppResourceIdsE.markers)
            15 -> "BBox"
            101 -> "Surface Image"
            103 -> "Center Coords"
            else -> StringHelper.getString(ctx, AppStrings.untitled)
        }
    }

    /**
     * Returns the cached instance only, without creating one; it is null until type 6 has been
     * created.
     */
    fun getLocationOverlay(): LocationOverlay? {
        return locationOverlay
    }

    fun getMarkerOverlay(): MarkerOverlay? {
        return markerOverlay
    }

    /**
     * Get the overlay with the given type, creating it if needed.
     */
    fun getOverlay(olId: Int): DrawingContainer? {
        // Passes a single null into the vararg, so params has size 1 and holds a null element. For
        // type 11 that means the default radius.
        return getOrCreateOverlay(olId, null)
    }

    /**
     * Get the overlay for the given type. If the overlay has not been there, the method
     * will create a new instance of that overlay, initialize it and return it.
     *
     * @param olId The type ID.
     * @param params Optional creation parameters (the radius of the range overlay).
     * @return The overlay instance.
     */
    @Synchronized
    fun getOrCreateOverlay(olId: Int, vararg params: Any?): DrawingContainer? {
        // Every branch follows the same pattern: build the overlay once, place it on the map and
        // cache it; later calls return the cached instance without touching the map. The method is
        // synchronized, so concurrent callers of it cannot each build the same type.
        val res = appContext.resources

        // Unknown codes give null. Types 27, 29 and 31 also return null from the whole method when
        // no overlay holder was given.
        return when (olId) {
            1 -> {
                if (accuracyOverlay == null) {
                    accuracyOverlay = AccuracyOverlay(
                        appContext,
                        res.getDimension(MapAppDimenIds.strokeWidth),
                        ContextCompat.getColor(appContext, ColorRes.accuracyColor),
                        res.getDimension(DimenRes.accuracyStrokeWidth),
                        Color.parseColor("#88ffffff")
                    )
                    // Added with addOverlay rather than to a named layer, and the map is redrawn
                    // right away.
                    mapView.addOverlay(accuracyOverlay!!)
                    mapView.recycle()
                }
                accuracyOverlay
            }

            2 -> {
                if (waypointsOverlay == null) {
                    // Uses the same key as the "wp.textsize" preference branch, so later text-size
                    // changes reach this instance.
                    val txtSize = readTextSize("wp.textsize", "normal")
                    // The constructor receives half the screen width in pixels.
                    waypointsOverlay = WaypointsOverlay(appContext, res.displayMetrics.widthPixels / 2f).apply { setTextSize(txtSize) }
                    // The label config starts from the coords, bearing and distance preferences.
                    // Its alt flag is only set when "wp.alt" later changes.
                    val descriptor = WaypointsOverlay.LabelConfig()
                    descriptor.coords = prefs.getBoolean("wp.coords", true)
                    descriptor.bearing = prefs.getBoolean("wp.bear", false)
                    descriptor.distance = prefs.getBoolean("wp.dist", false)

                    waypointsOverlay!!.setLabelConfig(descriptor)
                    waypointsOverlay!!.setShowNames(prefs.getBoolean("wp.show_name", true))
                    waypointsOverlay!!.setScale(StylePrefsDefaults.getWaypointSize(prefs))
                    // The overlay starts in Focused mode.
                    waypointsOverlay!!.setMode(WaypointsOverlay.DisplayMode.Focused)

                    mapView.moveOverlayToTop(waypointsOverlay!!)

                    // The waypoint database listener is attached only once a waypoints overlay
                    // exists for onItemStarted and onItemFinished to update.
                    attachWaypointListener()
                }
                waypointsOverlay
            }

            3 -> {
                if (trackOverlay == null) {
                    // Color and icon flags come from the same keys the preference branches watch,
                    // so a new overlay and a changed one agree.
                    val trackColor = prefs.getInt("pref_track_style_color", ContextCompat.getColor(appContext, AppColors.trackDefault))
                    val styBuilder = StylePrefsDefaults.getTrackLineWidth(appContext, prefs)
                    trackOverlay = TrackOverlay(appContext, MapIconProvider.SymbolType.TrackSegmentStart, MapIconProvider.SymbolType.TrackSegmentEnd, trackColor, styBuilder).apply {
                        showStartIcon = prefs.getBoolean("pref_track_style_show_start_icon", true)
                        showEndIcon = prefs.getBoolean("pref_track_style_show_end_icon", true)
                    }
                    mapView.moveOverlayToTop(trackOverlay!!)
                    // As with waypoints, track database events are only subscribed once the track
                    // overlay exists.
                    attachTrackListener()
                }
                trackOverlay
            }

            5 -> {
                if (liveTrackOverlay == null) {
                    // On first creation the style class is picked from the preference.
                    liveTrackOverlay = createLiveTrackStyle(res)
                    mapView.moveOverlayToTop(liveTrackOverlay!!)

                } else {
                    // On later calls the existing overlay is kept unless the style preference no
                    // longer matches its class. In that case it is replaced, and the new instance
                    // is returned.
                    refreshLiveTrackStyle()
                }
                liveTrackOverlay
            }

            6 -> {
                if (locationOverlay == null) {
                    locationOverlay = LocationOverlay(appContext).apply {
                        lineWidth = StylePrefsDefaults.getLocOverlayLineWidth(appContext, prefs)
                        circleColor = prefs.getInt("pref_loc_overlay_style_color", ContextCompat.getColor(appContext, AppColors.locOverlayDefault))
                    }
                    // Placed on the TOPMOST layer rather than moved to the top of the ordinary
                    // stack.
                    mapView.addOverlayToLayer(locationOverlay!!, MapViewApi.OverlayLayer.TOPMOST)
                }
                locationOverlay
            }

            7 -> {
                if (gotoOverlay == null) {
                    // Uses the first track color, the track-end symbol and a fixed line width from
                    // resources; no preference affects it.
                    gotoOverlay = GotoOverlay(appContext, MapIconProvider.SymbolType.TrackSegmentEnd, ContextCompat.getColor(appContext, AppColors.trackColor0), res.getDimension(CommonDimens.gotoLineWidth), true)
                    mapView.moveOverlayToTop(gotoOverlay!!)
                }
                gotoOverlay
            }

            10 -> { // P2P route overlay
                if (routeOverlay == null) {
                    // Color and width come from the same route style preferences that the type 9
                    // route line overlay uses.
                    val routeColor = StylePrefsDefaults.getInstance(appContext).getIntPref(prefs, "pref_route_style_color")
                    val rso = P2PRouteOverlay(appContext, routeColor, StylePrefsDefaults.getRouteLineWidth(appContext, prefs))
                    rso.showStartIcon = prefs.getBoolean("pref_route_style_show_start_icon", true)
                    rso.showEndIcon = prefs.getBoolean("pref_route_style_show_end_icon", true)
                    mapView.moveOverlayToTop(rso)
                    // The field is set only after the overlay is on the map.
                    routeOverlay = rso
                }
                routeOverlay
            }

            11 -> {
                if (rangeOverlay == null) {
                    val strokeWidth = res.getDimensionPixelOffset(MapAppDimenIds.rangeStrokeWidth)
                    // Only a single Float argument sets the radius. No argument, several
                    // arguments, a null (as passed by getOverlay) or any other type gives the
                    // default rangeRadius. For example, getOrCreateOverlay(11, 250f) uses 250,
                    // while getOrCreateOverlay(11, 250) with an Int uses the default.
                    val radius = when (params.size) {
                        1 -> {
                            when (val rad = params.firstOrNull()) {
                                is Float -> rad
                                else -> res.getDimension(MapAppDimenIds.rangeRadius)
                            }
                        }
                        else -> res.getDimension(MapAppDimenIds.rangeRadius)
                    }
                    val minRadius = res.getDimension(MapAppDimenIds.rangeMinRadius)
                    // The default radius is passed as well as the chosen one. The radius only
                    // matters at creation; later calls return the existing overlay whatever they
                    // pass.
                    rangeOverlay = RangeOverlay(appContext, strokeWidth, res.getDimension(MapAppDimenIds.rangeRadius), radius, minRadius, 1)
                    mapView.addOverlay(rangeOverlay!!)
                }
                rangeOverlay
            }

            12 -> {
                if (gridOverlay == null) {
                    // The coordinate format falls back to "latlon" when the preference is absent.
                    val type = StylePrefsDefaults.getCoordinateFormat(prefs.getString("list_gridoverlay_type", "latlon"))
                    gridOverlay = GridOverlay(appContext, type).apply {
                        // The label size goes to setGridStep, the line color to setZone and the
                        // line width to setGridOffset. The preference branches below use the same
                        // pairings, so changing one side means changing the other too.
                        setGridStep(StylePrefsDefaults.getGridLabelSize(appContext, prefs))
                        setZone(StylePrefsDefaults.getGridLineColor(appContext, prefs))
                        setGridOffset(StylePrefsDefaults.getGridLineWidth(appContext, prefs))
                    }
                    // The grid sits on the ground layer.
                    mapView.addOverlayToLayer(gridOverlay!!, MapViewApi.OverlayLayer.GROUND)
                }
                gridOverlay
            }

            9 -> { // Not-nav route line overlay
                when (routeLineOverlay) {
                    null -> {
                        // Color and width come from the same route style preferences as the type
                        // 10 overlay.
                        routeLineOverlay = RouteEditOverlay(
                            appContext,
                            StylePrefsDefaults.getInstance(appContext).getIntPref(prefs, "pref_route_style_color"),
                            StylePrefsDefaults.getRouteLineWidth(appContext, prefs),
                            null,
                            true
                        )
                        mapView.moveOverlayToTop(routeLineOverlay!!)
                    }
                    else -> {
                        // only put it on the map again if it is not there
                        val it = mapView.getMapOverlays().iterator()
                        var found = false
                        while (it.hasNext()) {
                            if (it.next() is RouteEditOverlay) {
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            routeLineOverlay?.apply {
                                // Put back on top only when none is found, so repeated calls do
                                // not add it twice.
                                mapView.moveOverlayToTop(this)
                            }
                        }
                    }
                }
                routeLineOverlay
            }

            103 -> {
                if (centerCoordsOverlay == null) {
                    centerCoordsOverlay = CenterCoordsOverlay(appContext)
                    // Added with addOverlay, like the accuracy and range overlays.
                    mapView.addOverlay(centerCoordsOverlay!!)
                }
                centerCoordsOverlay
            }

            24 -> {
                if (markerOverlay == null) {
                    // readTextSize's default "normal" applies when "mrkr.textsize" is absent.
                    val txtSize = readTextSize("mrkr.textsize")
                    markerOverlay = MarkerOverlay(
                        appContext,
                        ContextCompat.getColor(appContext, ColorRes.markerColor),
                        res.getDimension(MapAppDimenIds.markerSize),
                        txtSize,
                        appContext.getString(AppResourceIdsE.markerTitle),
                        appContext.getString(AppResourceIdsE.markerDistance),
                        appContext.getString(AppResourceIdsE.markerBearing)
                    )
                    // TOPMOST layer, like the location and label overlays.
                    mapView.addOverlayToLayer(markerOverlay!!, MapViewApi.OverlayLayer.TOPMOST)
                }
                markerOverlay
            }

            25 -> {
                if (labelOverlay == null) {
                    labelOverlay = LabelOverlay(appContext).apply {
                        setIconSize(StylePrefsDefaults.getWaypointSize(prefs))
                    }
                    mapView.addOverlayToLayer(labelOverlay!!, MapViewApi.OverlayLayer.TOPMOST)
                }
                labelOverlay
            }

            15 -> {
                if (bboxOverlay == null) {
                    // Built from a handle size, two fixed colors and the shared stroke width.
                    bboxOverlay = BBoxOverlay(res.getDimensionPixelSize(MapAppDimenIds.bboxHandleSize), Color.parseColor("#66000000"), Color.parseColor("#ff3333cc"), res.getDimension(MapAppDimenIds.strokeWidth))
                    mapView.moveOverlayToTop(bboxOverlay!!)
                }
                bboxOverlay
            }

            14 -> {
                if (frameOverlay == null) {
                    frameOverlay = FrameOverlay(appContext)
                    mapView.moveOverlayToTop(frameOverlay!!)
                }
                frameOverlay
            }

            26 -> {
                if (compassOverlay == null) {
                    // Passes null as the second constructor argument.
                    compassOverlay = CompassOverlay(appContext, null)
                    mapView.moveOverlayToTop(compassOverlay!!)
                }
                compassOverlay
            }

            27 -> {
                // The ground overlay is stored in the holder rather than in a field;
                // restoreOverlays re-adds it from there and removeOverlay clears it there.
                overlayHolder ?: return null
                when (overlayHolder.groundOverlay) {
                    null -> {
                        val o = GroundOverlay(appContext).apply {
                            // Added to the ground layer inside apply, before it is stored in the
                            // holder.
                            mapView.addOverlayToLayer(this, MapViewApi.OverlayLayer.GROUND)
                        }
                        overlayHolder.groundOverlay = o
                    }
                }
                overlayHolder.groundOverlay
            }

            28 -> {
                if (scaleOverlay == null) {
                    scaleOverlay = ScaleOverlay(appContext)
                    mapView.moveOverlayToTop(scaleOverlay!!)
                }
                scaleOverlay
            }

            104 -> {
                // The run block executes only when the field is null; otherwise the cached overlay
                // is returned untouched.
                bearingOverlay ?: run {
                    bearingOverlay = BearingOverlay(appContext)
                    mapView.moveOverlayToTop(bearingOverlay!!)
                }
                bearingOverlay
            }

            30 -> {
                navArrowOverlay ?: run {
                    navArrowOverlay = NavArrowOverlay(appContext)
                    mapView.moveOverlayToTop(navArrowOverlay!!)
                }
                navArrowOverlay
            }

            29 -> {
                // Same holder rule as type 27. Color and width come from the navigation-route
                // preferences, which the listener also tracks.
                overlayHolder ?: return null
                when (overlayHolder.navRouteOverlay) {
                    null -> {
                        val o = NavRouteOverlay(appContext).apply {
                            color = prefs.getInt("pref_route_nav_style_color", NavRouteOverlay.getDefaultColor(appContext))
                            lineWidth = StylePrefsDefaults.getRouteNavLineWidth(appContext, prefs)
                            mapView.moveOverlayToTop(this)
                        }
                        overlayHolder.navRouteOverlay = o
                    }
                }
                overlayHolder.navRouteOverlay
            }

            101 -> {
                when (surfaceImageOverlay) {
                    null -> {
                        // If construction throws, the error is logged, the field stays null and
                        // null is returned, so setOverlayActive and showSelectedLayer then do
                        // nothing.
                        try {
                            val overlay = SurfaceImageOverlay(appContext)
                            surfaceImageOverlay = overlay
                            mapView.moveOverlayToTop(overlay)
                        } catch (e: Exception) {
                            ErrorLogger.log(e)
                        }
                    }
                }
                surfaceImageOverlay
            }

            31 -> {
                overlayHolder ?: return null
                // The text size comes from the waypoint text-size key, but the "wp.textsize"
                // listener branch only updates the waypoints overlay, not this one.
                if (overlayHolder.wpIconsOverlay == null) {
                    val txtSize = readTextSize("wp.textsize", "normal")
                    val o = WaypointIconsOverlay(appContext, txtSize)
                    mapView.addOverlayToLayer(o, MapViewApi.OverlayLayer.GROUND)
                    overlayHolder.wpIconsOverlay = o
                }
                overlayHolder.wpIconsOverlay
            }

            105 -> {
                when (extraOverlay) {
                    null -> {
                        // Put on top inside apply, before the field is assigned.
                        extraOverlay = ExtraOverlay(this.appContext).apply {
                            mapView.moveOverlayToTop(this)
                        }
                    }
                }
                extraOverlay
            }

            102 -> {
                when (scaleBarOverlay) {
                    null -> {
                        // Same pattern as type 105.
                        scaleBarOverlay = ScaleBarOverlay(appContext).apply {
                            mapView.moveOverlayToTop(this)
                        }
                    }
                }
                scaleBarOverlay
            }

            else -> null
        }
    }

    fun getRouteOverlay(): P2PRouteOverlay? {
        return routeOverlay
    }

    fun getScaleOverlay(): ScaleOverlay? {
        return scaleOverlay
    }

    /**
     * Returns the same field as getScaleOverlay, because ScaleOverlay aliases
     * SearchResultsOverlay.
     */
    fun getSearchResultsOverlay(): ScaleOverlay? = scaleOverlay

    fun getTrackOverlay(): TrackOverlay? {
        return trackOverlay
    }

    fun getBboxOverlay(): BBoxOverlay? {
        return bboxOverlay
    }

    /**
     * React on changes in the settings (style changes, grid overlay on/off, etc...)
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // The parameter shadows the prefs field. A null prefs or key is ignored.
        if (prefs == null || key == null) return

        // Each branch updates an overlay only if it already exists, and only the grid toggle
        // creates one. New overlays read the same keys when they are built.
        when (key) {
            "wp.bear" -> {
                waypointsOverlay?.apply {
                    // Changes the label config object in place; no setter call follows here.
                    getLabelConfig().bearing = prefs.getBoolean("wp.bear", false)
                }
            }

            "wp.dist" -> {
                waypointsOverlay?.apply {
                    getLabelConfig().distance = prefs.getBoolean("wp.dist", false)
                }
            }

            "wp.coords" -> {
                waypointsOverlay?.apply {
                    getLabelConfig().coords = prefs.getBoolean("wp.coords", true)
                }
            }

            "wp.alt" -> {
                waypointsOverlay?.apply {
                    getLabelConfig().alt = prefs.getBoolean("wp.alt", true)
                }
            }

            "wp.textsize" -> {
                waypointsOverlay?.apply {
                    // Reads the changed key itself, which is "wp.textsize", matching the creation
                    // path.
                    val txtSize = readTextSize(key, "normal")
                    setTextSize(txtSize)
                }
            }

            "wp.size_100" -> {
                waypointsOverlay?.apply {
                    setScale(StylePrefsDefaults.getWaypointSize(prefs))
                }
            }

            "wp.show_name" -> {
                waypointsOverlay?.apply {
                    setShowNames(prefs.getBoolean("wp.show_name", true))
                }
            }

            "pref_track_style_show_end_icon" -> {
                trackOverlay?.apply {
                    showEndIcon = prefs.getBoolean(key, true)
                }
            }

            "pref_track_style_show_start_icon" -> {
                trackOverlay?.apply {
                    showStartIcon = prefs.getBoolean(key, true)
                }
            }

            "pref_track_style_color" -> {
                trackOverlay?.apply {
                    // Only the first track in the overlay takes the new color, matching
                    // trackColorForIndex, which uses the preference for index 0 only.
                    getTrackIdList()?.let { ids ->
                        if (ids.isNotEmpty()) {
                            setTrackColor(ids.first().toLong(), prefs.getInt(key, ContextCompat.getColor(appContext, AppColors.trackColor0)))
                        }
                    }
                }
            }

            "pref_track_style_line_width_int" -> {
                trackOverlay?.apply {
                    setLineWidth(StylePrefsDefaults.getTrackLineWidth(appContext, prefs))
                }
            }

            "pref_live_track_style_type_bc" -> {
                // Swaps the live-track overlay class if the new value no longer matches it.
                refreshLiveTrackStyle()
            }

            "pref_live_track_style_color" -> {
                liveTrackOverlay?.apply {
                    setColor(prefs.getInt(key, ContextCompat.getColor(appContext, AppColors.trackColor0)))
                }
            }

            "pref_live_track_style_line_width_int" -> {
                liveTrackOverlay?.apply {
                    setStrokeWidth(StylePrefsDefaults.getLiveTrackLineWidth(appContext, prefs))
                }
            }

            "pref_live_track_style_show_start_icon" -> {
                liveTrackOverlay?.apply {
                    showStartIcon = prefs.getBoolean(key, true)
                }
            }

            "pref_loc_overlay_style_color" -> {
                locationOverlay?.apply {
                    circleColor = prefs.getInt("pref_loc_overlay_style_color", ContextCompat.getColor(appContext, AppColors.locOverlayDefault))
                }
            }

            "pref_loc_overlay_style_line_width_int" -> {
                locationOverlay?.apply {
                    lineWidth = StylePrefsDefaults.getLocOverlayLineWidth(appContext, prefs)
                }
            }

            "pref_route_style_show_start_icon" -> {
                routeOverlay?.apply {
                    showStartIcon = prefs.getBoolean(key, true)
                }
            }

            "pref_route_style_show_end_icon" -> {
                routeOverlay?.apply {
                    showEndIcon = prefs.getBoolean(key, true)
                }
            }

            "pref_route_style_color" -> {
                routeOverlay?.apply {
                    // Only segment 0 is recolored.
                    setSegmentColor(0, prefs.getInt("pref_route_style_color", ContextCompat.getColor(appContext, AppColors.routeDefault)))
                }
            }

            "pref_route_style_line_width_int" -> {
                routeOverlay?.apply {
                    setLineWidth(StylePrefsDefaults.getRouteLineWidth(appContext, prefs))
                }
            }

            "pref_route_nav_style_color" -> {
                // The navigation route overlay lives in the holder, so both navigation branches go
                // through it.
                overlayHolder?.navRouteOverlay?.apply {
                    color = prefs.getInt("pref_route_nav_style_color", NavRouteOverlay.getDefaultColor(appContext))
                }
            }

            "pref_route_nav_style_line_width_int" -> {
                overlayHolder?.navRouteOverlay?.apply {
                    lineWidth = StylePrefsDefaults.getRouteNavLineWidth(appContext, prefs)
                }
            }

            "mrkr.textsize" -> {
                markerOverlay?.apply {
                    setTextSize(readTextSize("mrkr.textsize"))
                }
            }

            "list_gridoverlay_type" -> {
                gridOverlay?.apply {
                    val type = StylePrefsDefaults.getCoordinateFormat(prefs.getString(key, "latlon"))
                    setType(type)
                }
            }

            "cb_gridoverlay_enabled" -> {
                // Turning the grid on creates it with the current grid preferences and enables it.
                // Turning it off removes it, so the next enable builds a fresh instance.
                if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
                    getOverlay(12)?.apply {
                        setEnabled(true)
                        // The return leaves the listener at once; nothing follows this when.
                        return
                    }
                } else {
                    gridOverlay?.apply {
                        removeOverlay(12)
                        return
                    }
                }
            }

            "list_gridoverlay_labelsize" -> {
                gridOverlay?.apply {
                    val tSize = StylePrefsDefaults.getGridLabelSize(appContext, prefs)
                    setGridStep(tSize)
                }
            }

            "pref_gridoverlay_line_width" -> {
                gridOverlay?.apply {
                    val width = StylePrefsDefaults.getGridLineWidth(appContext, prefs)
                    setGridOffset(width)
                }
            }

            "pref_gridoverlay_line_color" -> {
                gridOverlay?.apply {
                    val color = StylePrefsDefaults.getGridLineColor(appContext, prefs)
                    setZone(color)
                }
            }
        }
    }

    /**
     * Unregisters all listeners; call this when done with the manager.
     */
    fun releaseListeners() {
        // getInstanceOrNull does not create a database just to unregister. If none exists, the
        // flag is still reset.
        if (waypointListenerAttached) {
            WaypointDatabase.getInstanceOrNull()?.removeListener(this)
            waypointListenerAttached = false
        }
        if (trackListenerAttached) {
            TrackDatabase.getInstanceOrNull()?.removeListener(this)
            trackListenerAttached = false
        }
        // After this the manager no longer reacts to preference changes. The attach helpers can
        // register the database listeners again if their overlays are recreated.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Remove (and recycle if applicable) the overlay with the given ID.
     *
     * @param olId The type ID.
     */
    fun removeOverlay(olId: Int) {
        // Set from removeOverlayCompletely's result, so the map is redrawn at most once, at the
        // end, and only when the map view reports a removal.
        var recycle = false
        // Unknown codes match no branch and do nothing. Types 9, 29 and 30 do not keep
        // removeOverlayCompletely's result, so they never trigger the redraw here.
        when (olId) {
            5 -> {
                liveTrackOverlay?.let { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    // Cleanup follows removal, and the field is cleared last so that a later
                    // getOverlay(5) builds a new instance.
                    ol.cleanup()
                    liveTrackOverlay = null
                }
            }

            24 -> {
                markerOverlay?.let {
                    recycle = mapView.removeOverlayCompletely(it)
                    markerOverlay = null
                }
            }

            28 -> {
                scaleOverlay?.also {
                    recycle = mapView.removeOverlayCompletely(it)
                    scaleOverlay = null
                }
            }

            3 -> {
                trackOverlay?.let { olToRemove ->
                    recycle = mapView.removeOverlayCompletely(olToRemove)
                    olToRemove.cleanup()
                    trackOverlay = null
                }
            }

            10 -> {
                routeOverlay?.also {
                    recycle = mapView.removeOverlayCompletely(it)
                    routeOverlay = null
                }
            }

            9 -> {
                routeLineOverlay?.let {
                    mapView.removeOverlayCompletely(it)
                    it.cleanup()
                    routeLineOverlay = null
                }
            }

            6 -> {
                locationOverlay?.let { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    ol.cleanup()
                    locationOverlay = null
                }
            }

            25 -> {
                labelOverlay?.let { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    labelOverlay = null
                }
            }

            26 -> {
                compassOverlay?.let { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    ol.cleanup()
                    compassOverlay = null
                }
            }

            // The overlay is disabled before it is removed.
            1 -> {
                accuracyOverlay?.also { ol ->
                    ol.setEnabled(false)
                    recycle = mapView.removeOverlayCompletely(ol)
                    accuracyOverlay = null
                }
            }

            2 -> {
                waypointsOverlay?.also { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    ol.cleanup()
                    waypointsOverlay = null
                }
            }

            7 -> {
                gotoOverlay?.also {
                    recycle = mapView.removeOverlayCompletely(it)
                    gotoOverlay = null
                }
            }

            12 -> {
                gridOverlay?.also { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    gridOverlay = null
                }
            }

            11 -> {
                rangeOverlay?.also {
                    recycle = mapView.removeOverlayCompletely(it)
                    rangeOverlay = null
                }
            }

            103 -> {
                centerCoordsOverlay?.also {
                    recycle = mapView.removeOverlayCompletely(it)
                    centerCoordsOverlay = null
                }
            }

            27 -> {
                // Inside apply the holder is the receiver. The slot is cleared on the holder, but
                // only when it was set, so hasOverlay(27) and getOverlay(27) see the overlay gone.
                overlayHolder?.apply {
                    groundOverlay?.let { oh ->
                        recycle = mapView.removeOverlayCompletely(oh)
                        overlayHolder.groundOverlay = null
                    }
                }
            }

            30 -> {
                navArrowOverlay?.also { ol ->
                    mapView.removeOverlayCompletely(ol)
                    ol.cleanup()
                    navArrowOverlay = null
                }
            }

            29 -> {
                // The overlay is read into a local so that the null check holds for both the
                // removal and the cleanup.
                overlayHolder?.let {
                    val navRouteOverlay = it.navRouteOverlay
                    if (navRouteOverlay != null) {
                        mapView.removeOverlayCompletely(navRouteOverlay)
                        navRouteOverlay.cleanup()
                        overlayHolder.navRouteOverlay = null
                    }
                }
            }

            104 -> {
                bearingOverlay?.also {
                    recycle = mapView.removeOverlayCompletely(it)
                    bearingOverlay = null
                }
            }

            15 -> {
                bboxOverlay?.also {
                    recycle = mapView.removeOverlayCompletely(it)
                    bboxOverlay = null
                }
            }

            14 -> {
                frameOverlay?.also { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    frameOverlay = null
                }
            }

            101 -> {
                surfaceImageOverlay?.also { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    ol.cleanup()
                    surfaceImageOverlay = null
                }
            }

            31 -> {
                // Without a holder there is nothing to remove.
                when (overlayHolder) {
                    null -> null
                    else -> {
                        overlayHolder.wpIconsOverlay?.let { ol ->
                            recycle = mapView.removeOverlayCompletely(ol)
                            overlayHolder.wpIconsOverlay = null
                        }
                    }
                }
            }

            102 -> {
                scaleBarOverlay?.also { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                    scaleBarOverlay = null
                }
            }

            // The field is cleared even when it was already null.
            105 -> {
                extraOverlay?.also { ol ->
                    recycle = mapView.removeOverlayCompletely(ol)
                }
                extraOverlay = null
            }
        }

        // A single redraw for the whole call.
        if (recycle) mapView.recycle()
    }

    /** Shows the overlay of type [olId] that another screen picked. */
    fun showSelectedLayer(ctx: Context, olId: Long) {
        // Creates the overlay if it is missing, then enables it and redraws through
        // setOverlayActive. The Long id is narrowed to Int.
        setOverlayActive(getOverlay(olId.toInt()), true)
    }

    /** Adds the stored tracks [trackIds] to the track overlay. */
    fun setNext2Paint(trackIds: LongArray) {
        // Creates the track overlay if it is absent, which is what makes this cast hold for type
        // 3.
        val overlay = getOverlay(3) as TrackOverlay
        val trackDb = TrackDatabase.getInstance(appContext)
        // Ids already shown are skipped. Each new track's color index is the overlay's track count
        // at that moment: with 2 tracks shown, the next new track gets index 2 and trackColor2,
        // and index 4 would use the preference color again.
        trackIds.filter { overlay.getTrackIdList()?.contains(it) != true }.forEach { id ->
            trackDb.getTrack(id)?.let { overlay.addTrack(it, trackColorForIndex(prefs, appContext, overlay.getTrackCount())) }
        }
        // One redraw after all tracks are added.
        mapView.recycle()
    }

    /** Adds the stored routes [routeIds] to the route overlay. */
    fun setSecond2Paint(routeIds: LongArray) {
        val overlay = getOverlay(10) as P2PRouteOverlay
        val store = RouteStore.getInstance(appContext)
        // Routes already in routeIds are skipped, and routes loadRoute returns null for are
        // ignored. The contour is used when present, the raw points otherwise.
        routeIds.filter { it !in overlay.routeIds }.forEach { id ->
            store.loadRoute(id)?.let { overlay.addRoute(id, it.contour ?: it.points) }
        }
        mapView.recycle()
    }

    /**
     * Waypoint removal requests.
     */
    fun removeWaypoints(ids: List<Long>) {
        // Does nothing when there is no waypoints overlay.
        waypointsOverlay?.removeIds(ids)
    }

    /**
     * Adds waypoint with given id to the [WaypointsOverlay] if there is one.
     */
    fun addWaypoint(ctx: Context, id: Long) {
        waypointsOverlay?.apply {
            // Looked up with the caller's context; ids the database does not return are skipped.
            val wp = WaypointDatabase.getInstance(ctx).getWaypoint(id)
            if (wp != null) {
                // For the same waypoint, the overlay's updateWaypoint runs before its addWaypoint.
                updateWaypoint(wp)
                addWaypoint(wp)
            }
        }
    }

    /**
     * Remove route points
     * @param deletedIds
     */
    fun removeRoutePoints(deletedIds: ArrayList<Long>) {
        routeOverlay?.apply {
            removePoints(deletedIds)
            // When the last point is gone, the overlay is disabled and the type 10 overlay
            // removed.
            if (this.getPointCount() == 0) {
                setEnabled(false)
                removeOverlay(10)
            }
        }
    }

    /**
     * Update live route with new route point added
     * @param newRoutePoint the newly added route point
     */
    fun updateRoutePoint(newRoutePoint: GeoPoint) {
        routeOverlay?.let {
            // A disabled route overlay keeps its previous current point.
            if (it.isEnabled()) {
                it.setCurrentPoint(newRoutePoint)
            }
        }
    }

    /**
     * Checks whether the overlay with the given ID exists (for some types it also
     * has to be enabled).
     *
     * @param olId The ID to look for.
     * @return `true` if the overlay is present; `false` otherwise.
     */
    fun hasOverlay(olId: Int): Boolean {
        // Most types count as present when their field or holder slot is set; types 27, 31, 28 and
        // 11 must also be enabled. Codes with no case here, such as 1, 9, 24, 25, 26, 102, 103 and
        // 104, always give false even when the overlay exists, so getOverlayAt returns null for
        // them.
        when (olId) {
            10 -> return routeOverlay?.let { true } ?: false
            5 -> return liveTrackOverlay?.let { true } ?: false
            6 -> return locationOverlay?.let { true } ?: false
            15 -> return bboxOverlay?.let { true } ?: false
            3 -> return trackOverlay?.let { true } ?: false
            2 -> return waypointsOverlay?.let { true } ?: false
            7 -> return gotoOverlay?.let { true } ?: false
            27 -> return overlayHolder?.let {
                val o = overlayHolder.groundOverlay
                o != null && o.isEnabled()
            } ?: false
            12 -> return gridOverlay?.let { true } ?: false
            31 -> return overlayHolder?.let {
                val o = overlayHolder.wpIconsOverlay
                o != null && o.isEnabled()
            } ?: false
            28 -> return scaleOverlay?.let {
                it.isEnabled()
            } ?: false
            30 -> return navArrowOverlay?.let { true } ?: false
            29 -> return overlayHolder?.navRouteOverlay != null
            101 -> return surfaceImageOverlay?.let { true } ?: false
            14 -> return frameOverlay?.let { true } ?: false
            105 -> return extraOverlay?.let { true } ?: false
            11 -> return rangeOverlay?.let {
                it.isEnabled()
            } ?: false
        }
        return false
    }

    /**
     * For pos. marker update events.
     *
     * @param loc
     */
    fun onLocationChanged(loc: Location?, orientation: Orientation?, positionOverlayOnly: Boolean) {
        // Every location update makes sure the location overlay exists, which places it on the
        // TOPMOST layer.
        if (locationOverlay == null) {
            getOverlay(6)
        }

        // Accuracy and bearing overlays receive every update, including a null location, whether
        // or not they are enabled.
        accuracyOverlay?.setLocation(loc)
        bearingOverlay?.setLocation(loc)

        if (locationOverlay?.isEnabled() == true) {
            locationOverlay?.apply {
                // A null location keeps the marker's last position, but the orientation is still
                // replaced, possibly with null.
                if (null != loc) setLocation(loc)
                setOrientation(orientation)
            }
        }

        loc?.let { location ->
            if (gotoOverlay?.isEnabled() == true) {
                // From here on, the goto, live track, route and marker overlays only see non-null
                // locations, and only while enabled.
                gotoOverlay!!.updateLocation(loc)
            }

            // The live track receives true as its third argument unless the caller set
            // positionOverlayOnly.
            if (liveTrackOverlay?.isEnabled() == true) {
                // A fix without a source is an earlier position, not a new point of the track.
                orientation?.let { liveTrackOverlay?.onLocationUpdate(location, it, !positionOverlayOnly) }
            }

            if (routeOverlay?.isEnabled() == true) {
                routeOverlay?.updateLocation(location)
            }

            if (markerOverlay?.isEnabled() == true) {
                markerOverlay?.updateLocation(location)
            }
        }
    }

    /**
     * For navUpdateInfo update events.
     *
     * @param navigationUpdateInfo
     */
    fun onNavigationUpdate(navigationUpdateInfo: NavigationUpdateInfo) {
        // The arrow overlay receives the update first and the navigation route overlay second, and
        // release is called right after that. Any new consumer of the same object must come before
        // that call. Release only happens when a holder with a navigation route overlay exists.
        navArrowOverlay?.onNavigationUpdate(navigationUpdateInfo)
        overlayHolder?.let { oHolder ->
            oHolder.navRouteOverlay?.let {
                it.onNavigationUpdate(navigationUpdateInfo)
                navigationUpdateInfo.release()
            }
        }
    }

    /**
     * items have been removed from the db
     */
    override fun onItemStarted(type: ExportListener.ExportItemType, ids: LongArray) {
        // Waypoint ids are removed from the waypoints overlay, with an empty array skipped, and
        // track ids from the track overlay. Other item types are ignored.
        when (type) {
            ExportListener.ExportItemType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    removeWaypoints(ids.toList())
                }
            }

            ExportListener.ExportItemType.TRACK -> {
                // The track overlay gets the call even for an empty array.
                trackOverlay?.removeTracks(ids)
            }

            else -> {}
        }
    }

    /**
     * items have been added to or changed in the db
     */
    override fun onItemFinished(type: ExportListener.ExportItemType, ids: LongArray) {
        when (type) {
            ExportListener.ExportItemType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    // Each id is looked up and added on its own, and one redraw follows for the
                    // whole batch.
                    ids.forEach { id ->
                        addWaypoint(appContext, id)
                    }
                    mapView.recycle()
                }
            }

            else -> {}
        }
    }

    /**
     * Returns a [List] of all [DrawingContainer] objects on the map that are not of an excluded type.
     *
     * @return A [List].
     */
    fun getSelectableOverlays(): ArrayList<DrawingContainer> {
        // Map overlays come before view overlays in the result.
        val result = ArrayList<DrawingContainer>()
        mapView.getMapOverlays().forEach { ol ->
            val olCI = ol as DrawingContainer
            // Overlays of unmapped class (code -1) are not in EXCLUDED_TYPES, so they are listed.
            if (isNotExcludedType(olCI)) {
                result.add(ol)
            }
        }
        mapView.getViewOverlays().forEach { vol ->
            val volCV = vol as DrawingContainer
            if (isNotExcludedType(volCV)) {
                result.add(vol)
            }
        }

        return result
    }

    /**
     * Checks whether the type of the given overlay is not one of the excluded types.
     */
    private fun isNotExcludedType(o: DrawingContainer): Boolean {
        return !EXCLUDED_TYPES.contains(typeCodeOf(o::class.java))
    }

    /** The overlay of type [olId] if it is on the map; unlike [getOverlay] it creates none. */
    fun getOverlayAt(olId: Int): DrawingContainer? = if (hasOverlay(olId)) getOverlay(olId) else null

    /** Whether the overlay of type [olId] is on the map and switched on. */
    fun isOverlayActive(olId: Int): Boolean = getOverlayAt(olId)?.isEnabled() == true

    /** The map screen is closing: stops listening and frees the overlays' resources. */
    fun destroy() {
        // Listeners are released first, so no preference or database event reaches an overlay
        // during its cleanup.
        releaseListeners()
        val allO = ArrayList<DrawingContainer>()
        allO.addAll(mapView.getMapOverlays())
        allO.addAll(mapView.getViewOverlays())
        // Every overlay on the map view is cleaned up, holder overlays included, but none is taken
        // off the map.
        allO.forEach { it.cleanup() }
    }

    fun getActiveOverlayIds(): List<Int> {
        val result = ArrayList<Int>()
        // Only the grid is reported, and only while it is enabled.
        if (gridOverlay?.let { it.isEnabled() } == true) {
            result.add(12)
        }

        return result
    }

    fun getWaypointsOverlay(): WaypointsOverlay? {
        return waypointsOverlay
    }

    companion object {
        /**
         * Accuracy (1), range (11) and route line (9). These are never listed as selectable and
         * are always kept by updateOverlaysForFlags.
         */
        private val EXCLUDED_TYPES: List<Int> = listOf(1, 11, 9)

        /** Get the overlay type code of the given class. */
        private fun typeCodeOf(c: Class<*>): Int {
            // Compares Class objects for equality, so only the exact classes listed map to a code
            // and a subclass gives -1. Both live-track style classes share code 5.
            return when (c) {
                AccuracyOverlay::class.java -> 1
                WaypointsOverlay::class.java -> 2
                TrackOverlay::class.java -> 3
                BreadcrumbsTrackOverlay::class.java, LiveTrackOverlay2::class.java -> 5
                LocationOverlay::class.java -> 6
                GotoOverlay::class.java -> 7
                RouteEditOverlay::class.java -> 9
                P2PRouteOverlay::class.java -> 10
                NavRouteOverlay::class.java -> 29
                NavArrowOverlay::class.java -> 30
                RangeOverlay::class.java -> 11
                GridOverlay::class.java -> 12
                SurfaceImageOverlay::class.java -> 101
                ScaleBarOverlay::class.java -> 102
                CenterCoordsOverlay::class.java -> 103
                MarkerOverlay::class.java -> 24
                LabelOverlay::class.java -> 25
                BBoxOverlay::class.java -> 15
                FrameOverlay::class.java -> 14
                GroundOverlay::class.java -> 27
                ScaleOverlay::class.java -> 28
                BearingOverlay::class.java -> 104
                ExtraOverlay::class.java -> 105
                else -> -1
            }
        }

        /**
         * Returns the color associated with the given track index.
         * We cycle through 4 color indices that correspond to 4 different main colors.
         */
        fun colorForIndex(ctx: Context, trackIdx: Int): Int {
            // Cycles every four tracks: index 5 gives 5 % 4 = 1 and trackColor1. A negative index
            // leaves a negative remainder and falls to the else branch, trackColor0.
            return when (trackIdx % 4) {
                0 -> ContextCompat.getColor(ctx, AppColors.trackColor0)
                1 -> ContextCompat.getColor(ctx, AppColors.trackColor1)
                2 -> ContextCompat.getColor(ctx, AppColors.trackColor2)
                3 -> ContextCompat.getColor(ctx, AppColors.trackColor3)
                else -> ContextCompat.getColor(ctx, AppColors.trackColor0)
            }
        }

        /**
         * Indices 0, 4, 8 and so on use the user's track color preference, with trackColor0 as its
         * default; the rest come from colorForIndex. For example, index 4 reads
         * "pref_track_style_color" and index 6 gives trackColor2.
         */
        fun trackColorForIndex(prefs: SharedPreferences, ctx: Context, trackIdx: Int): Int {
            return when (trackIdx % 4) {
                0 -> prefs.getInt("pref_track_style_color", ContextCompat.getColor(ctx, AppColors.trackColor0))
                else -> colorForIndex(ctx, trackIdx)
            }
        }
    }
}
