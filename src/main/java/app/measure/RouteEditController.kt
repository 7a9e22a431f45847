/*
 * Runs an interactive route-editing session on the map as an ActionMode callback.
 * onCreateActionMode builds the menu, the stats header, the bottom routing panel and a spot view,
 * binds the edit overlay, and can load a stored route. Taps, drags and menu actions change the
 * overlay's points. Each change then either re-runs routing, when auto-calculation is on, or just
 * refreshes the distance text and which menu items are enabled. calculateRoute asks the provider
 * off the main thread, draws the first route as a pending line and offers buttons for any
 * alternatives, and selectedAltIndex carries that choice into the stats and the save.
 * onCreateActionMode must run before the other members because it sets the lateinit views and the
 * overlay, and onDestroyActionMode saves unsaved edits and reverses the setup.
 */
package app.measure

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.RouteEditOverlay as EditRouteOverlay
import com.miberen.mapapp.MapViewProvider
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapAppDimenIds
import com.miberen.mapapp.MapAppDrawableIds
import com.miberen.mapapp.LayoutIds as MapAppLayouts
import res.AppStrings as MapAppStrings
import com.miberen.mapapp.MapServerClient
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.WaypointSelection
import com.miberen.mapapp.ui.AProgressbar
import com.google.android.material.snackbar.Snackbar
import app.routes.RouteStore
import app.waypoint.ui.MessageDialog
import app.waypoint.ui.WaypointPickerFragment
import R.RouteDialogHelper
import R.RoutingUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import map.waypoint.WaypointOverlay
import geo.BoundingBox
import geo.GeoPoint
import model.Route
import model.RouteInfo
import model.Waypoint
import org.json.JSONException
import org.json.JSONObject
import overlay.PointOverlay
import res.AppStrings
import res.DimenRes
import app.routing.RouteOption
import app.routing.RouteRequester
import app.routing.RouteResult2 as RouteResult
import nav.RouteRequesters as RoutingProviders
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.util.Measurement
import app.util.PolylineDecoder
import util.ScreenLock
import app.util.UnitFormatter
import java.util.Locale

/**
 * With the default routeId of -1 a new route is edited; any other id makes onCreateActionMode load
 * that stored route's record and points.
 */
class RouteEditController(
    private val mapActivity: MapActivity,
    private val routeId: Long = -1,
) : ActionMode.Callback, MapViewProvider {

    private val appContext = mapActivity.applicationContext

    /**
     * Handed to every UnitFormatter call in updateRouteDetails.
     */
    private val unitFormatter = Measurement()
    /**
     * Index into routeResult.points of the alternative that is shown and saved; -1 means none is
     * chosen, and selectedRoute then falls back to the first route.
     */
    private var selectedAltIndex: Int = -1

    /**
     * True while the EditRouteOverlay is active; set to false when the action mode is destroyed.
     */
    var active: Boolean = true
        private set

    /*
    Routing result related properties
     */
    private var routeResult: RouteResult? = null
    /**
     * Turned on only when the provider reports that it is available in onCreateActionMode; after
     * that the checkbox toggles it, and while it is true edits call calculateRoute.
     */
    private var autoCalcRoute = false
    /**
     * Null when no provider or requester exists; calculateRoute then returns at once.
     */
    private var routingProvider: RouteRequester? = null

    private var selectedAltButton: Button? = null
    private lateinit var containerAlternatives: LinearLayout
    private lateinit var cbCalcRoute: CheckBox
    private lateinit var pbCalcRoute: AProgressbar
    private lateinit var spinnerRouteType: Spinner

    /**
     * Profile picked in the spinner; while it is null, calculateRoute uses the provider's first
     * route type for the default locale's language.
     */
    private var routeType: RouteOption? = null

    init {
        // Resolved once at construction, so the provider cannot change during this controller's
        // lifetime.
        routingProvider = RoutingProviders.getProvider(appContext)?.getRouteRequester(appContext)
    }

    /**
     * With fewer than two points it drops the old result and the pending line and refreshes the
     * menu. Otherwise it disables the spinner and the checkbox, routes on Dispatchers.Default,
     * re-enables the controls, and then shows the routes or a toast. The result is stored on
     * success and on failure alike, so updateRouteDetails can show the error text.
     */
    private fun calculateRoute() {
        val rp = routingProvider ?: return
        val waypoints = editRouteOverlay.getPoints()

        if (waypoints.size < 2) {
            routeResult = null
            editRouteOverlay.clearPendingRoute()
            refreshActionMode()
            return
        }

        // Each call starts its own coroutine, so when several are running, whichever finishes last
        // leaves its result in routeResult.
        CoroutineScope(Dispatchers.Main).launch {
            pbCalcRoute.visibility = View.VISIBLE
            pbCalcRoute.isIndeterminate = true

            spinnerRouteType.isEnabled = false
            cbCalcRoute.isEnabled = false

            val ctx = mapActivity.applicationContext
            val rt = routeType ?: rp.routeTypes(ctx, Locale.getDefault().language).first()

            val result = withContext(Dispatchers.Default) {
                // Route count and screen size are worked out on the background dispatcher and
                // passed to the provider with the route type and waypoints.
                val routeCount = RoutingUtils.computeRouteCount(ctx, rp, waypoints)
                val isLargeScreen = RoutingUtils.isLargeScreen(ctx)
                rp.calculateRoute(ctx, rt, waypoints, routeCount, isLargeScreen)
            }

            pbCalcRoute.visibility = View.GONE
            spinnerRouteType.isEnabled = true
            cbCalcRoute.isEnabled = true

            // On success the first route becomes the pending line, and showAlternatives preselects
            // button 1 to match it.
            if (result.isSuccess) {
                routeResult = result
                WaypointSelection.selectionMode = 4
                result.points.first().let {
                    editRouteOverlay.setPendingRoute(it.getRoutePoints().toMutableList())
                    (mapActivity.getMapView(-1) as ScreenTileMapView2).redraw()
                    refreshActionMode()
                    showAlternatives(result)
                }
            } else {
                // The failed result is kept, so a later updateRouteDetails with auto-calc on shows
                // its errorMessage instead of stats.
                routeResult = result
                Toast.makeText(mapActivity, result.errorMessage ?: ctx.getString(AppStrings.error), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Needs at least two points. With auto-calc on, the chosen alternative of a successful result
     * is saved under the stored name or a fresh unique name. With it off, the raw waypoints and
     * their bounding box become the route. When no route can be built, an error snackbar appears
     * instead of the save dialog.
     */
    private fun saveRoute(beforeFinish: Boolean) {
        if (editRouteOverlay.getPointCount() < 2) return

        val db = RouteStore.getInstance(appContext)
        val lastUniqueRouteName = db.getUniqueName(appContext.getString(AppStrings.route))
        // An existing record keeps its name; a new route gets the store's next unique default
        // name.
        val name = routeRecord?.let { routeInfo ->
            routeInfo.getName() // use existing name
        } ?: lastUniqueRouteName
        // For a new route the record takes routeId, which is -1 when the controller was created
        // without an id.
        val info = routeRecord ?: RouteInfo(routeId, lastUniqueRouteName)
        var route: Route? = null

        if (autoCalcRoute) {
            routeResult?.let {
                if (it.isSuccess) {
                    // selectedRoute follows the alternative button the user picked, not always the
                    // first route.
                    route = selectedRoute(it)
                    route!!.info.name = name
                }
            }
        } else {
            val points = editRouteOverlay.getPoints()
            val bbox = BoundingBox.fromPoints(points)
            route = Route(info, bbox, points, null, null)
        }

        route?.also {
            mapActivity.trackSession?.showSaveRouteDialog(beforeFinish, it)
        } ?: Snackbar.make(mapActivity.rootView, AppStrings.error, Snackbar.LENGTH_LONG).show()
    }

    /**
     * A single route hides the row and resets the index to -1, so the first route is used. Two or
     * more routes get one numbered button each, with labels starting at 1 and button 1
     * preselected.
     */
    private fun showAlternatives(result: RouteResult) {
        if (result.points.size < 2) {
            selectedAltIndex = -1
            containerAlternatives.visibility = View.GONE
            return
        }
        // Buttons left from an earlier calculation are cleared before the new ones are added.
        containerAlternatives.removeAllViews()

        result.points.forEachIndexed { idx, route ->
            RouteDialogHelper.createTextButton(appContext, (idx + 1).toString(), containerAlternatives).also {
                (it.layoutParams as LinearLayout.LayoutParams).bottomMargin =
                    appContext.resources.getDimensionPixelSize(DimenRes.alt_button_spacing)
                containerAlternatives.addView(it)

                if (idx == 0) {
                    it.isSelected = true
                    it.typeface = Typeface.DEFAULT_BOLD
                    selectedAltButton = it
                    selectedAltIndex = 0
                }

                // Each listener captures its own button, route and index, so a click can move the
                // highlight and swap the pending line.
                it.setOnClickListener { _ ->
                    onAltClicked(it, route, idx)
                }
            }
        }
        containerAlternatives.visibility = View.VISIBLE
    }

    /**
     * Moves the selected, bold styling from the previous button to the clicked one, draws that
     * route as the pending line and refreshes the stats; clicking the button labelled 2, for
     * example, sets selectedAltIndex to 1.
     */
    private fun onAltClicked(altButton: Button, route: Route, alternativeRouteIndex: Int) {
        selectedAltButton?.also { altBtn ->
            altBtn.isSelected = false
            altBtn.typeface = Typeface.DEFAULT
        }
        altButton.also { altBtn ->
            altBtn.isSelected = true
            altBtn.typeface = Typeface.DEFAULT_BOLD
            selectedAltButton = altBtn
        }
        editRouteOverlay.setPendingRoute(route.getRoutePoints().toMutableList())
        selectedAltIndex = alternativeRouteIndex
        updateRouteDetails()
    }

    /**
     * Stats are updated first; invalidate then makes onPrepareActionMode re-check which items are
     * enabled.
     */
    private fun refreshActionMode() {
        updateRouteDetails()
        actionMode?.invalidate()
    }

    private lateinit var tvDist: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvGain: TextView
    private lateinit var tvLoss: TextView
    private lateinit var containerRouteDetails: LinearLayout

    /**
     * Auto-calc on with a successful, non-empty result shows the distance, duration, ascent and
     * descent of the selected route. Auto-calc on with a failed or empty result shows the error
     * text and a toast. In every other case, including auto-calc on with no result yet, only the
     * overlay's total distance is shown and the detail row is hidden.
     */
    private fun updateRouteDetails() {
        val routeRes = routeResult
        if (autoCalcRoute && routeRes != null) {
            if (routeRes.isSuccess && routeRes.points.isNotEmpty()) {
                selectedRoute(routeRes).also { route ->
                    tvDist.text = mapActivity.getString(MapAppStrings.distance_fmt,
                        UnitFormatter.formatShortDistance(route.info.distance, unitFormatter).formatWithUnit(appContext))
                    tvDuration.text = UnitFormatter.formatDurationText(route.info.duration)
                    tvGain.text = "↗ " + UnitFormatter.formatAltitude(route.getAscent(), unitFormatter).formatWithUnit(appContext)
                    tvLoss.text = "↘ " + UnitFormatter.formatAltitude(route.getDescent(), unitFormatter).formatWithUnit(appContext)
                    containerRouteDetails.visibility = View.VISIBLE
                }
            } else {
                // Also reached when a successful result holds no routes; errorMessage may then be
                // null.
                tvDist.text = routeRes.errorMessage
                containerRouteDetails.visibility = View.GONE
                Toast.makeText(mapActivity, routeRes.errorMessage, Toast.LENGTH_LONG).show()
            }
        } else {
            tvDist.text = mapActivity.getString(
                MapAppStrings.distance_fmt,
                UnitFormatter.formatShortDistance(editRouteOverlay.getTotalDistance(), unitFormatter).formatWithUnit(appContext)
            )
            containerRouteDetails.visibility = View.GONE
        }
    }

    /**
     * Falls back to the first route when no alternative is chosen or the index is past the end of
     * this result; for example, index 2 against a result with two routes gives points[0].
     */
    private fun selectedRoute(routeRes: RouteResult): Route {
        return if (selectedAltIndex != -1 && selectedAltIndex < routeRes.points.size) routeRes.points[selectedAltIndex] else routeRes.points.first()
    }

    /**
     * Adds the given [GeoPoint] as new waypoint to the edit route.
     */
    fun addWaypoint(gp: GeoPoint, centerOnWaypoint: Boolean) {
        // Only the stats and menu are refreshed here; this path does not call calculateRoute.
        editRouteOverlay.addPoint(mapActivity.getMapView(-1), gp)
        refreshActionMode()

        mapActivity.getMapView(-1).also { mv ->
            if (centerOnWaypoint) {
                mv.setMapCenter(gp)
            }
            mv.redraw()
        }
    }

    fun addWaypointFromPoi(wp: Waypoint) {
        val geoPoint = wp.toGeoPoint()
        // The waypoint's label travels with the point as a "label" extra.
        geoPoint.putExtra("label", wp.getLabel())
        addWaypoint(geoPoint, true)
    }

    /**
     * Stored record of the route being edited, loaded in onCreateActionMode when routeId is set;
     * saveRoute takes its name and info from it.
     */
    private var routeRecord: RouteInfo? = null
    private lateinit var editRouteOverlay: EditRouteOverlay
    private var actionMode: ActionMode? = null
    /**
     * Set before finishing when the waypoints are passed on elsewhere or no save is wanted;
     * onDestroyActionMode checks it.
     */
    private var skipSaveOnDestroy = false

    /**
     * True if the [WaypointOverlay] was highlighted, initially
     */
    private var waypointsHighlighted: Boolean = false

    /**
     * Starts the ActionMode using this instance as callback for the EditRouteOverlay.
     */
    fun startActionMode() {
        // The mode is kept so that refreshActionMode can invalidate it and finishActionMode can
        // end it; before this call both do nothing.
        actionMode = mapActivity.startSupportActionMode(this)
    }

    /**
     * Edit actions change the overlay and then either re-route, when auto-calc is on, or refresh
     * the stats and menu. Every handled id returns true and unknown ids return false.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ID_FINISH -> {
                saveRoute(false)
                true
            }
            MENU_ID_DELETE_LAST -> {
                // Re-routes only when a point was actually removed.
                if (editRouteOverlay.removeLastPoint(mapActivity.getMapView(-1))) {
                    if (autoCalcRoute) {
                        calculateRoute()
                    }
                }
                true
            }
            MENU_ID_DELETE -> {
                editRouteOverlay.removePoint(mapActivity.getMapView(-1))
                if (autoCalcRoute) {
                    calculateRoute()
                }
                true
            }
            MENU_ID_DELETE_ALL -> {
                editRouteOverlay.removeAll(mapActivity.getMapView(-1))
                if (autoCalcRoute) {
                    calculateRoute()
                }
                true
            }
            MENU_ID_UNDO -> {
                // undo and redo report whether they changed anything, and nothing is refreshed
                // when they return false.
                if (editRouteOverlay.undo()) {
                    if (autoCalcRoute) {
                        calculateRoute()
                    } else {
                        refreshActionMode()
                    }
                }
                true
            }
            MENU_ID_REDO -> {
                if (editRouteOverlay.redo()) {
                    if (autoCalcRoute) {
                        calculateRoute()
                    } else {
                        refreshActionMode()
                    }
                }
                true
            }
            MENU_ID_WPM_BG -> {
                // Opens the waypoint picker as a dialog with mode 1, a limit of 100 and
                // REQUEST_CODE_WPM as its request code.
                val fragment = WaypointPickerFragment()
                val bundle = Bundle()
                bundle.putInt("mode", 1)
                bundle.putInt("wp_limit", 100)
                bundle.putInt("reqCode", REQUEST_CODE_WPM)
                fragment.setArguments(bundle)
                FragmentNavigator.showDialog(mapActivity.supportFragmentManager, fragment)
                true
            }
            MENU_ID_INIT_UI -> {
                mapActivity.initUi()
                true
            }
            MENU_ID_INTERPOLATE_ROUTE -> {
                // Fetches an interpolated path for the current points on the IO dispatcher and
                // decodes the polyline at result.GPoly. Back on the main thread it adds the path
                // as a new PointOverlay. An empty point list, a null response or a JSON error adds
                // nothing; JSON errors are also logged.
                CoroutineScope(Dispatchers.Main).launch {

                    val route = withContext(Dispatchers.IO) {
                        try {
                            editRouteOverlay.getPoints().let { waypointList ->
                                if (waypointList.isNotEmpty()) {
                                    MapServerClient.fetchInterpolatedPath(appContext, waypointList, 10.0)?.let {
                                        val jo1 = JSONObject(it)
                                        val jo2 = jo1.getJSONObject("result")
                                        val path = PolylineDecoder().decode(jo2.getString("GPoly"))
                                        // Returns the decoded path directly from withContext,
                                        // skipping the null below.
                                        return@withContext path
                                    }
                                }
                            }
                            null
                        } catch (e: JSONException) {
                            ErrorLogger.log(e)
                            null
                        }
                    }

                    route?.also {
                        mapActivity.getMapView(-1).also { mv ->
                            PointOverlay(appContext).also { overlay ->
                                overlay.setPoints(it)
                                mv.addOverlay(overlay)
                                mv.redraw()
                            }
                        }
                    }
                }
                true
            }
            MENU_ID_START_ROUTING_BETWEEN -> {
                // Needs exactly two points; both are copied into new GeoPoints before they are
                // handed to the track session.
                if (editRouteOverlay.getPointCount() != 2) {
                    Toast.makeText(mapActivity, "We need exactly 2 points.", Toast.LENGTH_SHORT).show()
                } else {
                    val start = GeoPoint(editRouteOverlay.getPoints()[0])
                    val end = GeoPoint(editRouteOverlay.getPoints()[1])
                    mapActivity.trackSession?.startRouteBetween(start, end)
                    skipSaveOnDestroy = true // don't save the route, we pass the waypoints along
                    finishActionMode()
                }
                true
            }
            MENU_ID_ROUTE_PROVIDER_INFO -> {
                MessageDialog().also { dialog ->
                    val bundle = Bundle()
                    bundle.putString("title", "Routeprovider")
                    // The dialog shows the selected provider's label, with the negative button
                    // hidden.
                    bundle.putString("msg", RoutingProviders.getSelectedProvider(appContext)?.label)
                    bundle.putBoolean("bt.neg.visible", false)
                    dialog.setArguments(bundle)
                    FragmentNavigator.showDialogInActivity(mapActivity, dialog)
                }
                true
            }
            else -> false
        }
    }

    /**
     * Activates ScreenLock and adds the menu; Save, Undo and Redo start disabled until
     * onPrepareActionMode runs. It then inflates the stats header and bottom panel, binds the
     * overlays and loads any stored route. The routing panel is attached only after the provider
     * reports that it is available.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        ScreenLock.setActive(mapActivity, true)

        menu.add(0, MENU_ID_FINISH, 0, MapAppStrings.save)
            .setIcon(MapAppDrawableIds.ic_save)
            .setEnabled(false)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENU_ID_UNDO, 0, MapAppStrings.undo)
            .setIcon(MapAppDrawableIds.ic_undo)
            .setEnabled(false)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, MENU_ID_REDO, 0, MapAppStrings.redo)
            .setIcon(MapAppDrawableIds.ic_redo)
            .setEnabled(false)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(0, MENU_ID_DELETE_LAST, 0, MapAppStrings.remove_last_point)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_ID_WPM_BG, 0, MapAppStrings.add_from_waypoints)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_ID_DELETE, 0, MapAppStrings.remove_point)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_ID_DELETE_ALL, 0, MapAppStrings.remove_all)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_ID_INIT_UI, 0, MapAppStrings.init_ui)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Inflated without a parent because it becomes the mode's custom view.
        val statsView = mapActivity.layoutInflater.inflate(MapAppLayouts.edit_route_stats, null)
        tvDist = statsView.findViewById(ResourceIds.tv_dist)
        containerRouteDetails = statsView.findViewById(ResourceIds.container_route_details)
        tvDuration = statsView.findViewById(ResourceIds.tv_duration)
        tvGain = statsView.findViewById(ResourceIds.tv_gain)
        tvLoss = statsView.findViewById(ResourceIds.tv_loss)
        mode.customView = statsView

        /*
        Prepare UI parts for optional auto-calculation of routes
         */
        val inflater = mapActivity.layoutInflater
        // Inflated now but attached to the root view only inside the availability callback;
        // onDestroyActionMode removes it either way.
        bottomContainer = inflater.inflate(MapAppLayouts.edit_route_bottom, mapActivity.rootView, false)
        containerAlternatives = bottomContainer.findViewById(ResourceIds.container_alternatives)
        cbCalcRoute = bottomContainer.findViewById(ResourceIds.cb_calc_route)
        pbCalcRoute = bottomContainer.findViewById(ResourceIds.pb_calc_route)
        spinnerRouteType = bottomContainer.findViewById(ResourceIds.spinner_route_type)

        val res = mapActivity.resources
        // A hidden grey square near the top-left of the root view, handed to the edit overlay; its
        // top margin is the spot offset plus the padding.
        spotView = ImageView(mapActivity).also { iv ->
            iv.setBackgroundColor(Color.parseColor("#cccccc"))
            iv.visibility = View.GONE
            res.getDimensionPixelSize(MapAppDimenIds.spot_padding).also { px ->
                iv.setPadding(px, px, px, px)
            }

            val px = res.getDimensionPixelSize(MapAppDimenIds.spot_size)
            val lp = RelativeLayout.LayoutParams(px, px)
            lp.addRule(RelativeLayout.ALIGN_LEFT)
            lp.topMargin = mapActivity.resources.getDimensionPixelSize(MapAppDimenIds.spot_top_offset) + res.getDimensionPixelSize(MapAppDimenIds.spot_padding)
            lp.leftMargin = res.getDimensionPixelSize(MapAppDimenIds.spot_padding)
            mapActivity.rootView.addView(iv, lp)
        }

        mapActivity.getOverlayManager(-1)?.also { om ->

            // overlay id 2: waypoints
            if (om.hasOverlay(2)) {
                (om.getOverlay(2) as WaypointOverlay).also { waypointOverlay ->
                    waypointOverlay.setTouchDisabled(false)
                    // Remembered so that onDestroyActionMode disables waypoint touch again only if
                    // it was enabled here.
                    waypointsHighlighted = true
                }
            }

            // overlay id 9: route editing
            editRouteOverlay = (om.getOverlay(9) as EditRouteOverlay).also {
                // This controller implements MapViewProvider, so the overlay gets its map view
                // through getMapView below.
                it.attachProvider(this)
                it.setSpotView(spotView)
            }
        }

        // A stored route centres the map on its bounding box and zooms one level further out than
        // the fitting level; a fit of 14, for example, is set to 13. The overlay then loads the
        // points together with the id.
        if (routeId != -1L) {
            val db = RouteStore.getInstance(mapActivity)
            routeRecord = db.getRoute(routeId)
            db.getRoutePoints(routeId)?.also { waypoints ->
                if (waypoints.isNotEmpty()) {
                    BoundingBox.fromPoints(waypoints).also { bbox ->
                        val mv = mapActivity.getMapView(-1) as ScreenTileMapView2
                        val z = mv.getZoomLevelFor(bbox)
                        mv.setMapCenter(bbox.getCenter())
                        mv.setZoomLevel(z - 1)
                    }

                    editRouteOverlay.loadRoute(waypoints, routeId)
                }
            }
        }

        updateRouteDetails() // update distance

        mapActivity.let {
            it.hideToolbar()

            // hide the datafield panel
            it.hideDatafieldPanel()

            it.registerMapListener()
        }

        // Auto-calc is offered only when the feature is enabled and the provider answers that it
        // is available; otherwise the bottom panel is never attached and autoCalcRoute stays
        // false.
        if (RoutingUtils.isMapFeatureEnabled(mapActivity.application)) {
            val rp = routingProvider
            rp?.checkAvailability(mapActivity, null) { isAvailable ->
                if (isAvailable) {
                    autoCalcRoute = true
                    // The checkbox is set before its listener is installed, so this assignment
                    // does not trigger calculateRoute.
                    cbCalcRoute.isChecked = autoCalcRoute
                    val routeTypes = RoutingUtils.filterRouteTypes(appContext, rp)
                    // keys, the API profile names, are what gets persisted, and vals are the
                    // labels shown; both keep the order of routeTypes, so one spinner position
                    // indexes all three lists.
                    val keys = routeTypes.map { it.profile.apiName }
                    val vals = routeTypes.map { it.label }

                    val spinnerAdapter = ArrayAdapter(mapActivity, android.R.layout.simple_spinner_dropdown_item, vals)
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinnerRouteType.adapter = spinnerAdapter

                    val prefs = mapActivity.getSharedPreferences(PREFS_EDIT_ROUTE_ACTIONS, Context.MODE_PRIVATE)

                    // Restores the last used profile if it is still in the filtered list; an
                    // unknown or missing key keeps the default selection.
                    prefs.getString(PK_LAST_USED_ROUTE_TYPE, null)?.also { lastUsedRouteType ->
                        val idx = keys.indexOf(lastUsedRouteType)
                        if (idx != -1) {
                            spinnerRouteType.setSelection(idx)
                        }
                    }

                    // Each selection stores the profile, re-routes with it and saves its key for
                    // the next session.
                    spinnerRouteType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            routeType = routeTypes[position]
                            calculateRoute()

                            prefs.edit().putString(PK_LAST_USED_ROUTE_TYPE, keys[position]).apply()
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {
                        }
                    }

                    // Unchecking drops the pending route line and returns the stats to the overlay
                    // distance; checking re-routes.
                    cbCalcRoute.setOnCheckedChangeListener { _, isChecked ->
                        autoCalcRoute = isChecked

                        if (autoCalcRoute) {
                            calculateRoute()
                        } else {
                            editRouteOverlay.clearPendingRoute()
                            mapActivity.getMapView(0).redraw()
                            updateRouteDetails()
                        }
                    }
                    // Anchored at the bottom-left of the root view.
                    mapActivity.rootView.addView(bottomContainer, RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).also {
                        it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        it.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    })
                }
            }
        }

        // Lets the tap and drag handlers act; onDestroyActionMode clears it again.
        active = true
        return true
    }

    /**
     * Saves pending edits first, unless skipSaveOnDestroy is set, then reverses the setup from
     * onCreateActionMode. The finally block releases ScreenLock and clears active even if removing
     * the overlay or redrawing throws.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        // Passes beforeFinish = true through to the save dialog.
        if (editRouteOverlay.hasUnsavedChanges() && !skipSaveOnDestroy) {
            saveRoute(true)
        }

        if (waypointsHighlighted) {
            mapActivity.getOverlayManager(-1)?.also { om ->
                (om.getOverlay(2) as WaypointOverlay).also { waypointOverlay ->
                    waypointOverlay.setTouchDisabled(true) // we activated before
                }
            }
        }
        try {
            mapActivity.getOverlayManager(-1)?.also { om ->
                om.removeOverlay(9)
            }
            mapActivity.getMapView(-1).also { mv ->
                mv.redraw()
                // Resets the selection mode that a successful calculateRoute sets to 4.
                WaypointSelection.selectionMode = 0
            }
        } finally {
            ScreenLock.setActive(mapActivity, false)

            active = false
        }

        // The bottom panel may never have been attached; removeView leaves the parent unchanged
        // for a view that is not its child.
        mapActivity.rootView.removeView(bottomContainer)
        mapActivity.rootView.removeView(spotView)
        mapActivity.attachToolbar()

        mapActivity.let {

            // restore the datafield panel
            it.restoreDatafieldPanel()

            it.unregisterMapListener()
        }
    }

    /**
     * Runs after each invalidate. Save is enabled only with unsaved changes, and Undo, Redo and
     * Remove last follow the overlay's state.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(MENU_ID_FINISH)?.also { it.isEnabled = editRouteOverlay.hasUnsavedChanges() }
        menu.findItem(MENU_ID_UNDO)?.also { it.isEnabled = editRouteOverlay.canUndo() }
        menu.findItem(MENU_ID_REDO)?.also { it.isEnabled = editRouteOverlay.canRedo() }
        menu.findItem(MENU_ID_DELETE_LAST)?.also { it.isEnabled = editRouteOverlay.canRemoveLast() }

        return true
    }

    /**
     * Only a hit test: it reports whether a route point lies at the pixel position and changes
     * nothing; it returns false once the mode is destroyed.
     */
    fun onTapAt(xpx: Float, ypx: Float): Boolean {
        val isActive = active
        return isActive && editRouteOverlay.isPointAt(xpx, ypx, mapActivity.getMapView(-1))
    }

    /**
     * Passes the touch to the overlay. If the overlay handled it, this re-routes when auto-calc is
     * on and there are at least two points; otherwise it only refreshes the stats and menu. With a
     * single point and auto-calc on, only the refresh runs.
     */
    fun onTapEvent(e: MotionEvent): Boolean {
        if (!active) return false

        val handled = editRouteOverlay.onTouch(e, mapActivity.getMapView(-1))

        if (handled) {
            if (autoCalcRoute && editRouteOverlay.getPointCount() > 1) {
                calculateRoute()
            } else
                refreshActionMode()
        }
        return handled
    }

    /**
     * Stats or routing are updated only on ACTION_UP, so dragging a point re-routes once, on
     * release, rather than on every move.
     */
    fun onDragEvent(e: MotionEvent): Boolean {
        if (!active) return false

        val handled = editRouteOverlay.onDrag(e, mapActivity.getMapView(-1))

        if (handled) {
            if (e.action == MotionEvent.ACTION_UP) {
                if (autoCalcRoute) {
                    calculateRoute()
                } else {
                    refreshActionMode()
                }
            }
        }

        return handled
    }

    /**
     * Does nothing before startActionMode; finishing leads to onDestroyActionMode, which may save.
     */
    fun finishActionMode() {
        actionMode?.finish()
    }

    // Skip save steps
    fun finishAndSkipSave() {
        // Set before finish() so that onDestroyActionMode sees it and skips the save.
        skipSaveOnDestroy = true
        actionMode?.finish()
    }

    /**
     * Called by the edit overlay after attachProvider, and always returns the activity's map view
     * for index -1.
     */
    override fun getMapView(): ScreenTileMapView2 {
        return mapActivity.getMapView(-1)
    }

    /**
     * The route id given at construction; -1 for a new route.
     */
    val id: Long
        get() = routeId

    /**
     * Both are created in onCreateActionMode and removed from the root view in
     * onDestroyActionMode.
     */
    private lateinit var bottomContainer: View
    private lateinit var spotView: ImageView

    companion object {
        /**
         * Menu item ids used by menu.add and matched in onActionItemClicked; each must be unique
         * within the mode's menu.
         */
        const val MENU_ID_UNDO = 5
        const val MENU_ID_REDO = 6
        const val MENU_ID_DELETE = 3
        const val MENU_ID_DELETE_ALL = 4
        const val MENU_ID_DELETE_LAST = 2
        const val MENU_ID_WPM_BG = 7

        const val MENU_ID_FINISH = 1
        const val MENU_ID_INIT_UI = 8
        const val MENU_ID_INTERPOLATE_ROUTE = 9
        const val MENU_ID_START_ROUTING_BETWEEN = 10

        const val MENU_ID_ROUTE_PROVIDER_INFO = 11

        /**
         * Request code passed to the waypoint picker in its arguments.
         */
        const val REQUEST_CODE_WPM = 24

        /**
         * Private preference file and key that hold the API name of the last chosen route profile.
         */
        private const val PREFS_EDIT_ROUTE_ACTIONS = "editRouteCB"
        private const val PK_LAST_USED_ROUTE_TYPE = "lastUSedRouteType"
    }
}
