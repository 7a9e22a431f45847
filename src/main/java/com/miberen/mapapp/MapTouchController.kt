/*
 * Sends the host activity's touch, tap and back events to whichever map tool is open: a route
 * session, the waypoint editor, the trim box, the add-waypoint mode or the map action mode. When
 * no tool is open, the events go to the map overlays, which open one detail bottom sheet. Each
 * entry point checks the tools in a fixed order and stops at the first one that consumes the
 * event, so an open tool hides the overlays beneath it. Detail sheets all pass through
 * showBottomSheet under one fragment tag. The route calculation and navigation support fragments
 * go into the custom overlay container under their own tags and are found again by those tags.
 * Starting a tool first closes the open sheet. saveState and restoreState carry the trim,
 * add-waypoint and route-session modes across activity recreation.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import app.featureinfo.BaseBottomSheetFragment
import app.featureinfo.FeatureInfoFragment
import app.featureinfo.FeatureInfoFragment2
import app.featureinfo.LocationInfoFragment
import app.featureinfo.RouteDetailFragment
import app.featureinfo.RouteInfoFragment
import app.featureinfo.SearchResultFragment
import app.featureinfo.TrackDetailFragment
import app.featureinfo.WaypointInfoFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layers.LabelOverlay
import app.measure.MapActionCallback
import app.measure.MeasureActionModeCallback
import app.measure.RouteEditController
import app.measure.TrimActionCallback
import app.measure.WaypointActionCallback
import geo.GeoPoint
import geo.GeoPoint3
import model.Route
import model.Waypoint
import overlays.NavRouteOverlay
import nav.NavSupportFragment
import nav.RouteRequesters
import navigation.NavigationState
import navigation.RouteTracker
import feature.FeatureResult as Poi
import routecalc.RouteCalcFragment
import app.routes.WaypointDatabase
import location.search.PlaceResult
import dialogs.SelectionDialog
import app.waypoint.ui.RouteEditFragment
import app.util.ActivityUtil
import app.util.Downloader
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.util.Measurement
import app.util.MenuFlags
import app.util.NetworkUtils
import app.util.UnitFormatter
import util.toGeoPoint

/**
 * Implements ExportProgressListener, so selection results that arrive as progress codes reach
 * onProgress and from there the open route session or waypoint editor.
 */
class MapTouchController(tileMapActivity: MapActivity) : ExportProgressListener {

    companion object

    private val activity = tileMapActivity
    private val appContext = tileMapActivity.applicationContext
    /**
     * The map view is read once at construction, so this controller keeps using that instance even
     * if the activity later holds another.
     */
    private val mapView = tileMapActivity.mapView

    /**
     * The waypoint whose sheet was last opened from the waypoints overlay. Touching the same
     * waypoint again does not reopen its sheet until dismissBottomSheet clears this.
     */
    private var lastFeature: Waypoint? = null
    /**
     * Set by placeLocationMarker and cleared by dismissBottomSheet.
     */
    private var lastTapPoint: GeoPoint? = null
    /**
     * Time of the last tap-placed marker, read by isTapDebounced. The initial -1 makes the first
     * comparison see a very large gap.
     */
    private var lastTouchTime = -1L

    /**
     * Counts as open only while its active flag is true. A back press finishes it and drops the
     * reference.
     */
    var routeSession: RouteEditController? = null

    /**
     * Non-null while the add-waypoint mode runs; isSelectionActive and saveState test only this
     * reference.
     */
    var selectionActionMode: ActionMode? = null
    var trimActionMode: ActionMode? = null
    var mapActionMode: ActionMode? = null

    /**
     * When true and no tool is open, a single tap places a location marker instead of going on to
     * the POI lookup. Read once here from the default preferences; onPrefChanged keeps it current
     * afterwards.
     */
    private var longClickEnabled = PreferenceManager.getDefaultSharedPreferences(appContext)
        .getBoolean("mrkr.lng_clck", false)

    /**
     * Time a marker was last placed by tap. handleTapEvent skips its online POI lookup for 3000 ms
     * after it.
     */
    private var lastLongTapTime = -1L

    /**
     * Cached navigation fragment. While it is null, lookups fall back to the fragment manager tag.
     */
    private var navSupportFragment: NavSupportFragment? = null

    /**
     * Set when an ACTION_DOWN lands on a waypoint during a route session or the waypoint editor.
     * While set, every later non-DOWN event of that gesture is swallowed, until ACTION_UP or
     * ACTION_CANCEL clears it.
     */
    private var dragWaypoint: Waypoint? = null

    /**
     * Kept beyond the action mode start so that preference changes and refresh can update the
     * mode's display.
     */
    private var waypointActionCallback: WaypointActionCallback? = null
    var waypointEditor: MeasureActionModeCallback? = null

    private val vibrator = ActivityUtil.getVibrator(appContext)

    /**
     * True only while the reference is held. A mode that startSupportActionMode failed to start
     * leaves it null.
     */
    val isMapActionActive: Boolean get() = mapActionMode != null

    /**
     * Check if there is any active tool.
     * @return `true` if either a selection action mode, a route session action mode, the ruler
     * or the trim action mode is currently active, else `false`.
     */
    val isAnyToolActive: Boolean
        get() = isSelectionActive
                || isRouteSessionActive
                || isWaypointEditorActive()
                || isTrimActive()

    /**
     * Handle back-press events.
     * @return `true` in case the back event was handled, else `false`.
     */
    fun handleBackPress(): Boolean {
        // Each press closes one layer, in this order: the sheet, the add-waypoint mode, the trim
        // mode, the route session, the map mode, the route calculation, then navigation. Repeated
        // presses therefore peel the layers off one at a time.
        if (dismissBottomSheet()) return true

        if (isSelectionActive) {
            selectionActionMode?.finish()
            selectionActionMode = null
            return true
        }

        if (isTrimActive()) {
            trimActionMode?.finish()
            trimActionMode = null
            return true
        }

        // The session's own finishActionMode ends it before the reference is dropped, so
        // isRouteSessionActive reads false afterwards.
        if (isRouteSessionActive) {
            routeSession?.finishActionMode()
            routeSession = null
            return true
        }

        mapActionMode?.also {
            it.finish()
            mapActionMode = null
            return true
        }

        if (dismissRouteCalcFragment()) return true

        // A missing tracking service yields flags 0. When mask 2112 is set, the navigation support
        // fragment is removed before tracking stops.
        val flags = activity.getTrackingService()?.getTrackingFlags() ?: 0
        if (MenuFlags.hasFlag(flags, 2112)) {
            val navFrag = activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map")
            navFrag?.let { fm -> activity.supportFragmentManager.beginTransaction().remove(fm).commit() }
            activity.getTrackingService()?.stopTracking()
            return true
        }

        // The editor only discards its stored measurements here. The method still returns false,
        // so the activity goes on to handle the back press itself.
        if (isWaypointEditorActive()) {
            waypointEditor?.dismissStoredMeasurements()
        }

        return false
    }

    /** The map's confirmed single tap: its position goes to [handleScreenTap] first, then the event to [handleTapEvent]. */
    fun onSingleTapConfirmed(e: MotionEvent): Boolean = handleScreenTap(e.x, e.y) || handleTapEvent(e)

    /**
     * Handle a single-tap/click event.
     * @param x The screen pixel coordinates.
     * @param y The screen pixel coordinates.
     * @return `true` in case the touch event was consumed, else `false`.
     */
    fun handleScreenTap(x: Float, y: Float): Boolean {
        // The route session gets the tap first; a consumed tap gives haptic feedback and stops the
        // checks.
        if (isRouteSessionActive) {
            if (routeSession?.onTapAt(x, y) == true) {
                ActivityUtil.vibrate(vibrator)
                return true
            }
        }

        if (isWaypointEditorActive()) {
            if (waypointEditor?.handleTap(x, y) == true) {
                ActivityUtil.vibrate(vibrator)
                return true
            }
        }

        if (isCustomOverlayActive()) {
            return findRouteCalcFragment()?.handleTap(x, y)?.also { if (it) ActivityUtil.vibrate(vibrator) } == true
        }
        // Reached only when no tool consumed the tap. Returning true here makes
        // onSingleTapConfirmed short-circuit, so handleTapEvent never runs for this tap. The
        // stored time also holds off the POI lookup of later taps for three seconds.
        if (longClickEnabled && !isRouteSessionActive && !isSelectionActive && !isWaypointEditorActive()) {
            placeLocationMarker(x, y)
            lastLongTapTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    /**
     * Handle a tap/click event.
     * @param e The event that triggered the giving call.
     * @return `true` in case the touch event was consumed, else `false`.
     */
    fun handleTapEvent(e: MotionEvent): Boolean {
        // The route session and the waypoint editor get the raw event in the same order as in
        // handleScreenTap.
        if (isRouteSessionActive) {
            if (routeSession?.onTapEvent(e) == true) {
                return true
            }
        }

        if (isWaypointEditorActive()) {
            if (waypointEditor?.handleGestureEvent(e) == true) {
                return true
            }
        }

        // A tap on the visible location dot opens the location sheet and ends handling, even when
        // the overlay has no location to show.
        activity.getOverlayManager(-1)?.getLocationOverlay()?.also { locOverlay ->
            if (locOverlay.isVisible && locOverlay.hitTest(e)) {
                locOverlay.getLocation()?.let { showLocationSheet(it) }
                return true
            }
        }

        // A tap that only closes an open sheet is consumed here and does not start a POI lookup;
        // see isTapDebounced for the timing.
        if (isTapDebounced()) return true

        // Example: a marker placed at t=0 blocks this branch for taps up to t=3000 ms. The lookup
        // also needs a network connection and a tiled overlay with a data source.
        if (System.currentTimeMillis() - lastLongTapTime > 3000 && NetworkUtils.isOnline(appContext)) {
            mapView.tiledOverlay?.also { tm ->
                tm.dataSource?.also { poiDs ->

                    val gp = GeoPoint()
                    // The tap is converted to map coordinates on the calling thread, before the
                    // coroutine starts, while the event's values are still current.
                    mapView.screenToMap(e.x, e.y, gp)
                    // Building the query, downloading and parsing run on Dispatchers.Default; the
                    // sheet is shown back on Main. A null query, an empty body or an invalid
                    // result shows nothing, yet the tap is reported as consumed at once.
                    CoroutineScope(Dispatchers.Main).launch {
                        val result = withContext(Dispatchers.Default) {
                            val firQuery = poiDs.buildQuery(gp)
                            ErrorLogger.info("firQuery: $firQuery")
                            if (firQuery != null) {
                                val poiDsResult = firQuery.let {
                                    Downloader().fetchString(it).getBody()?.let { content ->
                                        poiDs.parseResult(appContext, content)
                                    }
                                }
                                poiDsResult
                            } else null
                        }

                        if (result != null && result.isValid()) {
                            showPoiSheet(result)
                        }
                    }
                    return true
                }
            }
        }

        return false
    }

    /**
     * Handle touch events.
     */
    fun handleTouchEvent(e: MotionEvent): Boolean {
        // ACTION_MASK drops the pointer-index bits, so action holds just the action code; the
        // later drag checks still compare the raw e.action.
        val action = e.action and MotionEvent.ACTION_MASK

        // While a session is open this block always returns, so no overlay below sees the event.
        // On ACTION_DOWN the location dot is tried before a waypoint. Only a waypoint hit starts a
        // drag hold.
        if (isRouteSessionActive) {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    findLocationAt(e)?.also {
                        routeSession?.addWaypoint(it.toGeoPoint(), false)
                        return true
                    }

                    findFeatureAt(e)?.also {
                        routeSession?.addWaypoint(it.point, false)
                        dragWaypoint = it
                        return true
                    }
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (dragWaypoint != null) {
                        dragWaypoint = null
                        return true
                    }
                }
            }

            if (dragWaypoint != null && e.action != MotionEvent.ACTION_DOWN) return true

            // Events not taken above go to the session's drag handling; its result is this
            // method's result.
            routeSession?.also { sess -> if (sess.onDragEvent(e)) return true }

            return false
        }

        // Mirrors the route-session block for the waypoint editor: the same hit order and drag
        // hold, and it always returns.
        if (isWaypointEditorActive()) {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    findLocationAt(e)?.also {
                        waypointEditor?.addPointAt(it.toGeoPoint(), false)
                        return true
                    }

                    findFeatureAt(e)?.also {
                        waypointEditor?.addPointAt(it.point, false)
                        dragWaypoint = it
                        return true
                    }
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (dragWaypoint != null) {
                        dragWaypoint = null
                        return true
                    }
                }
            }

            if (dragWaypoint != null && e.action != MotionEvent.ACTION_DOWN) return true

            waypointEditor?.handleTouchEvent(e)?.also { if (it) return true }

            return false
        }

        // Unlike the blocks above, an unhandled touch falls through to the overlays.
        if (isTrimActive()) {
            if (activity.getOverlayManager(-1)?.getBboxOverlay()?.handleTouch(e, mapView) == true) {
                return true
            }
        }

        // Overlays are tried in a fixed order: overlay 3's track, overlay 10's route, overlay 29's
        // navigation route, search results, then waypoints. The first hit wins.
        activity.getOverlayManager(-1)?.also { omgr ->
            if (omgr.hasOverlay(3)) {
                omgr.getTrackOverlay()?.also { tro ->
                    if (tro.hitTest(e)) {
                        // A sheet opens only on ACTION_DOWN. A hit returns true for every action
                        // of the gesture, so its later events are consumed too.
                        if (action == MotionEvent.ACTION_DOWN) {
                            val trackId = tro.trackId
                            // An id of -1 opens no sheet, but the hit is still consumed.
                            if (trackId != -1L) {
                                showTrackSheet(trackId)
                            }
                        }
                        return true
                    }
                }
            }

            if (omgr.hasOverlay(10)) {
                omgr.getRouteOverlay()?.also { ro ->
                    if (ro.handleTouch(e)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            val routeId = ro.routeId
                            if (routeId != -1L) {
                                showRouteSheet(routeId)
                            }
                        }
                        return true
                    }
                }
            }

            if (omgr.hasOverlay(29)) {
                // Overlay 29 is cast to NavRouteOverlay. Its RouteTracker, when present, is shown
                // in a route info sheet.
                omgr.getOverlay(29)?.let { it as NavRouteOverlay }?.also { ro ->
                    if (ro.handleTouch(e)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            ro.route?.also { showTrackPointSheet(it) }
                        }
                        return true
                    }
                }
            }

            omgr.getSearchResultsOverlay()?.also { so ->
                if (so.isEnabled()) {
                    if (so.handleTouch(e)) {
                        so.placeResult?.also {
                            if (action == MotionEvent.ACTION_DOWN) {
                                showSearchResultSheet(it)
                            }
                        }
                        return true
                    }
                }
            }
            // The waypoints overlay decides focus itself; only the focused waypoint is read back
            // here.
            omgr.getWaypointsOverlay()?.also { wo ->
                if (wo.isEnabled()) {
                    if (wo.onTouchEvent(e)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            wo.getFocused()?.also { focusedFeature ->
                                if (focusedFeature != lastFeature) {
                                    showFeatureSheet(focusedFeature.id)
                                }
                                lastFeature = focusedFeature
                                mapView.invalidate()
                            }
                        }
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * lastTouchTime is stamped before anything else, so isTapDebounced sees the attempt even when
     * no overlay manager exists.
     */
    private fun placeLocationMarker(x: Float, y: Float) {
        lastTouchTime = System.currentTimeMillis()
        val overlayManager = activity.getOverlayManager(-1) ?: return
        val tapPoint = GeoPoint()
        mapView.screenToMap(x, y, tapPoint)
        // The point is normalized before it is used by the marker, the map move and the sheet.
        tapPoint.normalize()
        val marker = overlayManager.getOverlay(25) as LabelOverlay
        marker.setPoint(tapPoint)
        mapView.moveMap(tapPoint.latitude, tapPoint.longitude)
        showGeoPointSheet(tapPoint)
        lastTapPoint = tapPoint
    }

    /**
     * Update the navigation-info displayed in the navigation fragment.
     * @param ctx A `Context`.
     * @param navigationUpdateInfo A `NavigationState`.
     */
    fun updateNavigationInfo(ctx: Context, navigationUpdateInfo: NavigationState) {
        // The cached fragment is used when set, else the one found by tag. With neither, the
        // update is dropped.
        val navFragment = navSupportFragment
            ?: activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavSupportFragment?
        navFragment?.updateNavigationInfo(ctx, navigationUpdateInfo)
    }

    /**
     * Show a detail view for a `RouteTracker`.
     * @param trackPoint A `RouteTracker`.
     */
    private fun showTrackPointSheet(trackPoint: RouteTracker) {
        // The track goes to RouteInfoFragment through a static setter before the sheet is shown.
        // loadRouteDetails runs only when showBottomSheet hands back a reused sheet of this class.
        val bottomSheet = RouteInfoFragment()
        RouteInfoFragment.setTrack(trackPoint)
        (showBottomSheet(bottomSheet) as? RouteInfoFragment)?.also { frag ->
            frag.loadRouteDetails(appContext, -1L)
        }
    }

    /**
     * Show the dialog to store the given route.
     * @param offerDiscard If the dialog shall offer to discard the route instead of being cancelable.
     * @param route The route to store.
     */
    fun showSaveRouteDialog(offerDiscard: Boolean, route: Route) {
        // The route is parked in RouteHolder before the dialog opens; the dialog's arguments carry
        // only its id.
        RouteHolder.hold(route)
        val routeInfo = route.routeInfo
        val dialog = RouteEditFragment()
        val args = Bundle()
        args.putBoolean("store_with_on_finish_listener", true)
        // A route whose id is -1 gets the save title, any other the edit title.
        args.putString(
            "title",
            appContext.getString(if (routeInfo.id == -1L) StringIds.save_route else StringIds.edit_route)
        )
        args.putString("name.sug", routeInfo.name)
        // Example: offerDiscard true makes the negative button read discard, makes the dialog
        // non-cancelable and sends action 2312; false leaves defaults and sends 2311.
        if (offerDiscard) {
            args.putString("bt.neg.txt", appContext.getString(StringIds.discard))
            args.putBoolean("cnclbl", false)
        }
        args.putInt("action", if (offerDiscard) 2312 else 2311)
        args.putBundle("xtra", Bundle().apply {
            putLong("routeInfoId", routeInfo.id)
        })
        dialog.arguments = args
        FragmentNavigator.showDialog(activity, dialog)
    }

    /**
     * Start the route calculation at the given point.
     * @param startPoint The starting-point for the route.
     * @param fetchStartName If the starting-point shall be reverse-geo-coded and the
     * name of the point being set as the first waypoint's name. Default is `false`.
     * @return `true` in case the route calculation fragment was added, else `false`.
     */
    fun startRouteFromPoint(
        startPoint: GeoPoint,
        fetchStartName: Boolean = false
    ): Boolean {
        // Returns false without touching navigation or the sheet when canStartRouting refuses.
        if (!canStartRouting()) {
            return false
        }

        val trackingService = activity.getTrackingService()
        val trackingFlags = trackingService?.getTrackingFlags() ?: 0

        // When tracking flag 4096 is set, navigation is stopped before it is dismissed. Dismissal
        // and closing the sheet happen in every case.
        if (MenuFlags.hasFlag(trackingFlags, 4096)) {
            trackingService?.stopNavigation()
        }

        trackingService?.dismissNavigation()
        dismissBottomSheet()

        val fm = activity.supportFragmentManager
        val calcFrag = RouteCalcFragment().apply {
            arguments = Bundle().apply {
                putParcelable("startPoint", startPoint)
                putBoolean("fetchStartName", fetchStartName)
            }
        }
        // Added into the custom overlay container under the tag that findRouteCalcFragment and
        // dismissRouteCalcFragment look up.
        fm.beginTransaction().add(ViewIds.custom_overlay, calcFrag, "frag_calc_route_on_map").commit()

        return true
    }

    /**
     * Refuses when there is no tracking service, when its flags hit mask 1920, or when no route
     * requester exists. Otherwise routing is allowed if the requester is enabled or the device is
     * online.
     */
    fun canStartRouting(): Boolean {
        val trackingService = activity.getTrackingService() ?: return false
        if (MenuFlags.hasFlag(trackingService.getTrackingFlags(), 1920)) {
            return false
        }
        val routeRequester = RouteRequesters.getRouteRequester(appContext) ?: return false
        return routeRequester.isEnabled() || NetworkUtils.isOnline(appContext)
    }

    /**
     * Start the route calculation for the given start- and end-point.
     * @return `true` in case the route calculation fragment was added, else `false`.
     */
    fun startRouteBetween(
        startPoint: GeoPoint,
        endPoint: GeoPoint,
        fetchStartName: Boolean = true
    ): Boolean {
        // Follows the same steps as startRouteFromPoint, but also passes the end point, and
        // fetchStartName defaults to true here.
        if (!canStartRouting()) {
            return false
        }

        val trackingService = activity.getTrackingService()
        val trackingFlags = trackingService?.getTrackingFlags() ?: 0

        if (MenuFlags.hasFlag(trackingFlags, 4096)) {
            trackingService?.stopNavigation()
        }

        trackingService?.dismissNavigation()
        dismissBottomSheet()

        val fm = activity.supportFragmentManager
        val calcFragment = RouteCalcFragment().apply {
            arguments = Bundle().apply {
                putParcelable("startPoint", startPoint)
                putParcelable("endPoint", endPoint)
                putBoolean("fetchStartName", fetchStartName)
            }
        }
        fm.beginTransaction().add(ViewIds.custom_overlay, calcFragment, "frag_calc_route_on_map").commit()
        return true
    }

    /**
     * Returns the location dot's location only when the dot is visible and was hit, else null.
     */
    private fun findLocationAt(event: MotionEvent): Location? {
        activity.getOverlayManager(-1)?.also { omgr ->
            omgr.getLocationOverlay()?.also { lo ->
                if (lo.isVisible && lo.hitTest(event)) {
                    return lo.getLocation()
                }
            }
        }
        return null
    }

    /**
     * Only an enabled waypoints overlay is asked. The hit test uses the event's screen
     * coordinates.
     */
    private fun findFeatureAt(event: MotionEvent): Waypoint? {
        activity.getOverlayManager(-1)?.getWaypointsOverlay()
            ?.also { wo ->
                if (wo.isEnabled()) {
                    return wo.findWaypointAt(event.x, event.y)
                }
            }
        return null
    }

    /**
     * Helper function to remove the `RouteCalcFragment` in case it is active.
     * @return `true` in case the `RouteCalcFragment` was active and handled the back event or was removed, else `false`.
     */
    fun dismissRouteCalcFragment(): Boolean {
        val fm = activity.supportFragmentManager
        val calcFrag = findRouteCalcFragment()
        calcFrag?.also {
            // The fragment first gets the back press itself. If it declines, it is removed. The
            // method returns true either way while the fragment exists.
            if (calcFrag.handleBack()) return true

            fm.beginTransaction().remove(calcFrag).commit()
            return true
        }
        return false
    }

    /**
     * Start a new `MeasureActionModeCallback` for the given route id.
     */
    fun startWaypointEditor(routeId: Long = -1L) {
        dismissBottomSheet()

        // Map listeners are registered before the editor's action mode starts. routeId defaults to
        // -1.
        activity.registerMapListener()
        waypointEditor = MeasureActionModeCallback(activity, routeId).also { it.startActionMode() }
    }

    /**
     * Start a new `MeasureActionModeCallback` with the given waypoint-id's.
     */
    fun startWaypointEditorFor(wpIds: LongArray) {
        dismissBottomSheet()

        // Opens the editor on the given waypoint ids with route id -1.
        waypointEditor = MeasureActionModeCallback(activity, -1L, wpIds).also { it.startActionMode() }
    }

    /**
     * Start the route session action mode for the given route.
     */
    fun startRouteSessionForId(routeId: Long) {
        dismissBottomSheet()

        // The new controller replaces routeSession and starts its action mode at once.
        routeSession = RouteEditController(activity, routeId).also { it.startActionMode() }
    }

    /**
     * A null editor counts as inactive.
     */
    private fun isWaypointEditorActive(): Boolean = waypointEditor?.isActive == true

    /**
     * Start a new `RouteEditController` with its default route id.
     */
    fun startTrackSession() {
        dismissBottomSheet()

        // Uses the RouteEditController constructor without a route id.
        routeSession = RouteEditController(activity).also { it.startActionMode() }
    }

    /**
     * Start the map action mode.
     */
    fun startMapActionMode() {
        dismissBottomSheet()

        // startSupportActionMode may return null, which leaves isMapActionActive false.
        mapActionMode = activity.startSupportActionMode(MapActionCallback(activity))
    }

    /**
     * Start the `NavSupportFragment` to show informations when map is under control of the navigation-service.
     */
    fun showNavFragment() {
        val fm = activity.supportFragmentManager
        // An existing fragment under the tag is reused and cached. Otherwise a new one is created,
        // its instruction visibility is taken from cb_nav_show_instructions (default true), and it
        // is added to the custom overlay.
        fm.findFragmentByTag("frag_nav_sups_on_map")?.apply {
            navSupportFragment = this as NavSupportFragment
        } ?: run {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            navSupportFragment =
                NavSupportFragment().apply {
                    setInstructionsVisible(
                        prefs.getBoolean(
                            "cb_nav_show_instructions",
                            true
                        )
                    )
                }
            val trans = fm.beginTransaction()
            trans.add(ViewIds.custom_overlay, navSupportFragment!!, "frag_nav_sups_on_map").commit()
        }
    }

    /**
     * Remove the navigation-support fragment.
     */
    fun removeNavFragment() {
        val fm = activity.supportFragmentManager
        val navSupFrag = fm.findFragmentByTag("frag_nav_sups_on_map") as NavSupportFragment?
        navSupFrag?.also {
            // The fragment is released before its removal is committed.
            fm.beginTransaction()
                .also { trans ->
                    it.release()
                    trans.remove(it)
                }.commit()
        }
        // The cache is cleared even when no fragment was found.
        navSupportFragment = null

    }

    /**
     * Show a details view for the given `Location`.
     * @param currentLocation A `Location`.
     */
    fun showLocationSheet(currentLocation: Location) {
        // The location goes in as the new sheet's payload. showLocation runs only when an existing
        // LocationInfoFragment is reused.
        val bottomSheet = LocationInfoFragment()
        bottomSheet.payload = currentLocation
        (showBottomSheet(bottomSheet) as? LocationInfoFragment)?.also { frag ->
            frag.showLocation(appContext, currentLocation)
        }
    }

    /**
     * Show a details/edit view for the given `GeoPoint`.
     * @param gp A `GeoPoint`.
     */
    fun showGeoPointSheet(gp: GeoPoint) {
        // The point travels in the arguments under key gp for a new sheet. A reused sheet gets it
        // through showFeature.
        val bottomSheet = FeatureInfoFragment2().apply {
            arguments = Bundle().apply {
                putParcelable("gp", gp)
            }
        }

        (showBottomSheet(bottomSheet) as? FeatureInfoFragment2)?.also { frag ->
            frag.showFeature(appContext, gp)
        }
    }

    /**
     * Show a details/edit view for the given route.
     * @param routeId The route ID.
     */
    fun showRouteSheet(routeId: Long) {
        // Same pattern: routeId in the arguments for a new sheet, loadRouteInfo for a reused one.
        val bottomSheet = RouteDetailFragment().apply {
            arguments = Bundle().apply {
                putLong("routeId", routeId)
            }
        }
        (showBottomSheet(bottomSheet) as? RouteDetailFragment)?.also { frag ->
            frag.loadRouteInfo(appContext, routeId)
        }
    }

    /**
     * Show a details view for the given track.
     * @param routeId The track ID.
     */
    private fun showTrackSheet(routeId: Long) {
        // The id is stored under trackId; a reused sheet reloads through loadTrackDetails.
        val bottomSheet = TrackDetailFragment().apply {
            arguments = Bundle().apply {
                putLong("trackId", routeId)
            }
        }
        (showBottomSheet(bottomSheet) as? TrackDetailFragment)?.also { frag ->
            frag.loadTrackDetails(appContext, routeId)
        }
    }

    /**
     * Show a details/edit view for the given `PlaceResult`.
     * @param searchResult A `PlaceResult`.
     */
    fun showSearchResultSheet(searchResult: PlaceResult) {
        // The map is centred on the result before its sheet opens.
        mapView.moveMap(searchResult.lat, searchResult.lon)
        val bottomSheet = SearchResultFragment().apply {
            arguments = Bundle().apply {
                putParcelable("searchResult", searchResult)
            }
        }
        (showBottomSheet(bottomSheet) as? SearchResultFragment)?.also { frag ->
            frag.bindSearchResult(appContext, searchResult)
        }
    }

    /**
     * Show a details/edit view for the given `Waypoint`.
     * @param featureId The `Waypoint` ID.
     */
    fun showFeatureSheet(featureId: Long) {
        // The id goes under featureId; a reused sheet is rebound with showWaypoint.
        val bottomSheet = WaypointInfoFragment().apply {
            arguments = Bundle().apply {
                putLong("featureId", featureId)
            }
        }
        (showBottomSheet(bottomSheet) as? WaypointInfoFragment)?.also { frag ->
            frag.showWaypoint(appContext, featureId)
        }
    }

    /** Shows a route from [start] (a named point keeps its name) to [target]. */
    fun showRoute(start: GeoPoint3, target: GeoPoint3) {
        // The start is copied into a plain GeoPoint. Only a Waypoint start carries its name, as
        // tag name. The success result of startRouteBetween is ignored.
        val from = GeoPoint(start)
        if (start is Waypoint) from.putTag("name", start.name)
        startRouteBetween(from, GeoPoint(target))
    }

    /** The map's state changed under the tools: the open sheet no longer fits it. */
    fun reset() {
        dismissBottomSheet()
    }

    /** Stored items changed: the add-waypoint mode's title shows them anew. */
    fun refresh() {
        // waypointActionMode is null unless the add-waypoint mode is open, so this does nothing
        // otherwise.
        waypointActionMode?.refresh()
    }

    /** The zoom changed outside the tools; they show it anew. */
    fun updateViews() = refresh()

    /** A fling on the map moves it on, so a sheet about the old spot is closed. */
    fun onFling(x: Float, y: Float) {
        // The fling coordinates are not used; any fling closes the sheet.
        dismissBottomSheet()
    }

    /** The add-waypoint mode's callback while that mode is open, else null. */
    val waypointActionMode: WaypointActionCallback?
        get() = waypointActionCallback?.takeIf { isSelectionActive }

    /**
     * Puts the stored waypoints [wpIds] on the waypoint overlay and frames them; a single one also gets its sheet.
     */
    fun showWaypoints(wpIds: LongArray) {
        // Does nothing without an overlay manager. Overlay 2 is created, if needed, before the
        // waypoints are added to it.
        val omgr = activity.getOverlayManager(-1) ?: return
        omgr.getOrCreateOverlay(2)
        wpIds.forEach { omgr.addWaypoint(appContext, it) }
        // Positions come from the waypoint database, so ids it does not find add no point.
        val points = WaypointDatabase.getInstance(appContext).findByIds(wpIds).orEmpty().map { it.geoPoint() }
        // Example: one found point centres the map there and opens the sheet for wpIds[0]. Three
        // points centre the map on their bounding box and zoom to fit it. None only redraws.
        if (points.size == 1) {
            mapView.moveMap(points[0].latitude, points[0].longitude)
            showFeatureSheet(wpIds[0])
        } else if (points.size > 1) {
            val box = geo.BoundingBox.fromPoints(points)
            mapView.setMapCenter(box.getCenter())
            mapView.setZoomLevel(mapView.getZoomLevelFor(box))
        }
        mapView.redraw()
    }

    /**
     * The POI goes in as payload for a new sheet; showResult runs only when an existing
     * FeatureInfoFragment is reused.
     */
    private fun showPoiSheet(poi: Poi) {
        val bottomSheet = FeatureInfoFragment()
        bottomSheet.payload = poi
        (showBottomSheet(bottomSheet) as? FeatureInfoFragment)?.also { frag ->
            frag.showResult(appContext, poi)
        }
    }

    /**
     * Start the trim bbox action mode.
     * @param initialBounds An optional starting-bounds.
     */
    fun startTrimActionMode(initialBounds: RectF? = null) {
        dismissBottomSheet()

        // The map view is recycled after the trim action mode starts.
        trimActionMode = activity.startSupportActionMode(TrimActionCallback(activity, initialBounds))
        mapView.recycle()
    }

    private fun isTrimActive(): Boolean = trimActionMode != null

    /**
     * Show the current navigation instructions in case the navigation-service is running.
     * @return `true` in case the navigation-service is running, else `false`
     */
    fun showNavInstructions(): Boolean {
        // Returns true whenever tracking mask 2112 is set, even if no navigation fragment exists
        // to show the instructions.
        if (isTrackingServiceActive()) {
            val navFragment =
                activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavSupportFragment?
            navFragment?.showInstructions()
            return true
        }
        return false
    }

    /**
     * Hide the current navigation instructions in case the navigation-service is running.
     * @return `true` in case the navigation-service is running, else `false`
     */
    fun hideNavInstructions(): Boolean {
        if (isTrackingServiceActive()) {
            val navFragment =
                activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavSupportFragment?
            navFragment?.hideInstructions()
            return true
        }
        return false
    }

    /**
     * Remove the trim-action-mode if active - don't check if there is a valid selection or not.
     */
    fun clearTrimActionMode() {
        // Finishes the mode without checking its selection and drops the reference, so
        // isTrimActive reads false.
        trimActionMode?.also { actionMode ->
            actionMode.finish()
            trimActionMode = null
        }
    }

    /**
     * Start the action-mode for add-waypoint.
     */
    fun startAddWaypointMode() {
        dismissBottomSheet()

        // The callback is stored before the mode starts, so refresh and preference changes can
        // reach it.
        waypointActionCallback = WaypointActionCallback(activity)

        selectionActionMode = activity.startSupportActionMode(waypointActionCallback!!)
    }

    override fun onProgress(
        itemType: ExportListener.ExportItemType,
        code: Int,
        vararg selectedIDs: Long
    ) {
        // Code 24 feeds the open route session; code 2318 feeds the active waypoint editor. Any
        // other code is ignored. In both cases only the first waypoint that findByIds returns is
        // used.
        when (code) {
            24 -> {
                // Nothing happens without a session or when it is inactive.
                val rs = routeSession ?: return
                if (!rs.active) return

                val wpDs = WaypointDatabase.getInstance(appContext)
                val items = wpDs.findByIds(selectedIDs)
                if (!items.isNullOrEmpty()) {
                    items.first().also { item ->
                        rs.addWaypointFromPoi(item)
                    }
                }

            }
            2318 -> {

                // The return inside the lambda leaves onProgress when the editor is inactive. A
                // null editor skips the second block.
                waypointEditor?.also { we ->
                    if (!we.isActive) return
                }?.also { we ->
                    val wpDs = WaypointDatabase.getInstance(appContext)
                    val items = wpDs.findByIds(selectedIDs)
                    if (!items.isNullOrEmpty()) {
                        items.first().also { item ->
                            we.addPointAt(item.point)
                        }
                    }
                }
            }
        }
    }

    fun onPrefChanged(sharedPreferences: SharedPreferences, key: String) {
        // Keys not listed here are ignored.
        when (key) {
            "mrkr.lng_clck" -> {
                // Keeps the tap-to-place-marker switch in step with the preference, with default
                // false.
                longClickEnabled = sharedPreferences.getBoolean(key, false)
            }
            "pref_def_coord_format", "pref_def_coord_ref" -> if (isSelectionActive) {
                // Coordinate format changes refresh the add-waypoint display only while that mode
                // is open.
                waypointActionCallback?.refresh()
            }
            "cb_nav_show_instructions" -> {
                // Returns when no navigation fragment is attached; otherwise its instruction
                // visibility is updated at once.
                val navSupportFragment =
                    activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavSupportFragment?
                    ?: return

                navSupportFragment.setInstructionsVisible(sharedPreferences.getBoolean(key, true))
            }
        }
    }

    private fun isCustomOverlayActive(): Boolean {
        return false
    }

    /**
     * A null session counts as inactive.
     */
    private val isRouteSessionActive: Boolean
        get() = routeSession?.active ?: false

    private val isSelectionActive: Boolean
        get() = selectionActionMode != null

    /**
     * Example: a marker placed at t=0 and a tap at t=2500 with a sheet open closes the sheet and
     * returns true. A tap at t=1500 never calls dismissBottomSheet because && short-circuits, so
     * the sheet stays open.
     */
    private fun isTapDebounced(): Boolean {
        return System.currentTimeMillis() - lastTouchTime > 2000
                && dismissBottomSheet()
    }

    /**
     * Helper function to check if the tracking service is active.
     */
    private fun isTrackingServiceActive(): Boolean {
        // Uses the same mask 2112 as handleBackPress; a missing service yields flags 0.
        val trackingService = activity.getTrackingService()
        val trackingFlags = trackingService?.getTrackingFlags() ?: 0
        return MenuFlags.hasFlag(
            trackingFlags,
            2112
        )
    }

    fun restoreState(savedInstanceState: Bundle) {
        // At most one mode is restored, tried in the order trim, add-waypoint, route session,
        // whatever else was saved.
        if (savedInstanceState.containsKey("am.trimbbox.active") && savedInstanceState.getBoolean("am.trimbbox.active")) {
            startTrimActionMode()
        } else if (savedInstanceState.containsKey("am.addwp.active") && savedInstanceState.getBoolean(
                "am.addwp.active"
            )
        ) {
            startAddWaypointMode()
        } else if (savedInstanceState.containsKey("am.route.active") && savedInstanceState.getBoolean("am.route.active")) {
            // getLong returns 0 if the route id was not saved.
            val routeId = savedInstanceState.getLong("am.route.route_id")
            startRouteSessionForId(routeId)
        }
    }

    fun saveState(outState: Bundle) {
        with(outState) {
            // Only these three modes are recorded. The route id is written only when a session is
            // active, and a true isRouteSessionActive means routeSession is non-null.
            putBoolean("am.addwp.active", selectionActionMode != null)
            putBoolean("am.trimbbox.active", trimActionMode != null)
            putBoolean("am.route.active", isRouteSessionActive)
            if (isRouteSessionActive) {
                putLong("am.route.route_id", routeSession!!.id)
            }
        }
    }

    /**
     * All sheets share one tag. A different class under the tag gets onSheetDismissed and is
     * swapped for the new fragment in one transaction. The same class keeps the existing fragment
     * and drops the new one. No fragment at all adds the new one. Only the reuse case returns
     * non-null, so callers load data through the returned sheet only then; a new sheet gets its
     * data from arguments or payload. Exceptions are logged and yield null.
     */
    private fun showBottomSheet(frag: BaseBottomSheetFragment<*>): BaseBottomSheetFragment<*>? {
        var result: BaseBottomSheetFragment<*>? = null
        try {

            val fm = activity.supportFragmentManager
            val trans = fm.beginTransaction()

            val tag = "bottom_sheet_frag"
            fm.findFragmentByTag(tag)?.also { existingFrag ->
                if (existingFrag::class.java != frag::class.java) {
                    with(activity) {
                        // Map listeners are registered before the old sheet is told it was
                        // dismissed and replaced.
                        registerMapListener()
                        (existingFrag as? BaseBottomSheetFragment<*>)?.also {
                            it.onSheetDismissed()
                        }
                        trans.remove(existingFrag).add(ViewIds.bottom_sheet, frag, tag).commit()
                    }
                } else {
                    // The existing sheet stays in place; the caller's new instance is never added.
                    result = existingFrag as BaseBottomSheetFragment<*>
                }
            } ?: {
                // This lambda is invoked at once and runs only when no fragment holds the tag.
                activity.registerMapListener()
                trans.add(ViewIds.bottom_sheet, frag, tag).commit()
            }.invoke()

        } catch (e: Exception) {
            ErrorLogger.error(e)
        }
        return result
    }

    private fun findRouteCalcFragment(): RouteCalcFragment? {
        return activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map")?.let { it as RouteCalcFragment }
    }

    /**
     * Dismiss the `BaseBottomSheetFragment` if one is currently shown.
     * @return `true` if a sheet was dismissed, else `false`
     */
    fun dismissBottomSheet(): Boolean {
        // Only a BaseBottomSheetFragment counts; another fragment under the tag yields false.
        val sheetTag = "bottom_sheet_frag"
        activity.supportFragmentManager.findFragmentByTag(sheetTag)?.also { sheetFrag ->
            if (sheetFrag is BaseBottomSheetFragment<*>) {
                // Clearing these lets the next touch on the same waypoint open its sheet again.
                lastTapPoint = null
                lastFeature = null
                sheetFrag.dismissSheet()
                // The map view is recycled after the sheet is asked to close.
                mapView.recycle()
                return true
            }
        }
        return false
    }

    fun onIconPicked(requestCode: Int, selected: SelectionDialog.Item, intent: Intent?) {
        // Code 4565 sets the path unit and 4566 the area unit of the waypoint editor. The picked
        // item must be a UnitSavedState. CUSTOM passes null unit settings. The display is updated
        // after either change, and nothing happens without an editor.
        when (requestCode) {
            4565 -> {
                waypointEditor?.also { we ->
                    val unit = (selected as MeasureActionModeCallback.UnitSavedState).unit
                    we.updatePathUnit(if (unit != Measurement.Unit.CUSTOM) UnitFormatter.UnitSettings(unit) else null)
                    we.updateDisplay()
                }
            }
            4566 -> {
                waypointEditor?.also { we ->
                    val unit = (selected as MeasureActionModeCallback.UnitSavedState).unit
                    we.updateAreaUnit(if (unit != Measurement.Unit.CUSTOM) UnitFormatter.UnitSettings(unit) else null)
                    we.updateDisplay()
                }
            }
        }
    }
}
