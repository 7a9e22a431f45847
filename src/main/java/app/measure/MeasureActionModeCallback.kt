/*
 * Runs the map's measuring mode as a support action mode. The measure overlay (a CompassOverlay)
 * holds the points and does the math, while this class feeds it taps, gestures, cursor presses and
 * menu commands. Each change ends in refreshUi, which redraws the readouts, rechecks the menu and
 * shows or hides the cursors. startActionMode must be called first, because onCreateActionMode
 * looks up the overlay, builds the views, sets active and then loads any start track or waypoints.
 * The handle methods do nothing until active is set, and onDestroyActionMode removes the overlay
 * and restores the activity.
 */
package app.measure

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.view.ActionMode
import app.export.KmlDocument
import app.export.KmlParser
import app.export.KmlReader
import geo.BoundingBox
import geo.GeoPoint
import model.Track
import app.routes.TrackStorage as ShapeStorage
import app.routes.TrackStorage
import app.routes.WaypointDatabase
import app.shape.ShapeBuilder
import dialogs.OptionsDialog
import dialogs.InputDialog as TextInputDialogFragment
import app.waypoint.ui.WaypointPickerFragment
import com.miberen.mapapp.CompassOverlay
import com.miberen.mapapp.CoordFormatFactory as CoordinateFormatterProvider
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.MapViewProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.ShapeGridViewFragmentActivity as StoredMeasurementsFragmentActivity
import com.miberen.mapapp.ShapeGridViewFragmentActivity as ShapeListFragmentActivity
import app.util.FragmentNavigator as DialogHelper
import app.util.ErrorLogger
import app.util.LocationProvider
import app.util.SnackbarHelper
import app.util.TrackInfoDialogs
import app.util.UnitFormatter
import app.util.Measurement as UnitValue
import app.util.UtmCoordinate
import app.util.UtmProjection
import com.miberen.mapapp.views.OnScreenCursorsView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A startTrackId of -1 means no stored measurement to load; wpIds is only used when no track id is
 * given.
 */
class MeasureActionModeCallback(
    private val mapActivity: MapActivity,
    private val startTrackId: Long = -1L,
    private val wpIds: LongArray? = null
) : ActionMode.Callback, MapViewProvider {

    /**
     * Unit settings for distances and areas. They stay null until updatePathUnit or updateAreaUnit
     * is called, and UnitFormatter receives them as they are.
     */
    private var pathState: UnitFormatter.UnitSettings? = null
    private var areaState: UnitFormatter.UnitSettings? = null

    /**
     * Stays null when the visible map spans more than one UTM zone or building the panel threw an
     * exception, so anything on the panel must be checked before use.
     */
    private var cursorPanel: View? = null
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvValLength: TextView
    private lateinit var tvValArea: TextView
    private lateinit var tvValPerimeter: TextView

    /**
     * Set before the radio buttons are checked from code, so their listeners do not call
     * setRouteType again; each listener call resets it to false.
     */
    private var ignoreCheckChange: Boolean = false
    private lateinit var rbTypePath: RadioButton
    private lateinit var rbTypeArea: RadioButton

    /**
     * One shared value object that every formatter call receives, in the display, the summary and
     * the save suggestions.
     */
    private val totals = UnitValue()

    /**
     * getDimension gives pixels as a float; each cursor press pans the overlay by this much along
     * one axis.
     */
    private val cursorStep = mapActivity.resources.getDimension(R.dimen.b)
    private var cursorsView: OnScreenCursorsView? = null

    private var overlayView: ImageView? = null

    private var controller: CompassOverlay? = null
    private var actionMode: ActionMode? = null

    /**
     * updateDisplay fills this with the current length and area; buildSummary reads whatever the
     * last refresh left in it.
     */
    private val measureListener = CompassOverlay.MeasureListener()

    private val trackStorage = TrackStorage.get(mapActivity)
    private val waypointStore = WaypointDatabase.get(mapActivity)

    /**
     * Common follow-up after any edit: it reformats the readouts, invalidates the mode so
     * onPrepareActionMode recomputes undo, redo and item visibility, and shows the cursors only
     * while the overlay has a track overlay.
     */
    private fun refreshUi() {
        updateDisplay()
        actionMode?.invalidate()
        cursorsView?.visibility =
            if (controller?.getTrackOverlay() != null) View.VISIBLE else View.GONE
    }

    /**
     * The returned mode is kept so that refreshUi and finishActionMode can reach it.
     */
    fun startActionMode() {
        actionMode = mapActivity.startSupportActionMode(this)
    }

    /**
     * True only from the end of onCreateActionMode until onDestroyActionMode; the touch, tap and
     * gesture handlers refuse events while it is false.
     */
    private var active: Boolean = false

    /**
     * Returns early while there is no controller, so the lateinit text views are never touched
     * before onCreateActionMode assigns them.
     */
    fun updateDisplay() {
        val ctl = controller ?: return
        ctl.updateMeasurement(measureListener)
        // A path shows only its length in switcher child 0; an area shows area and perimeter in
        // child 1.
        when (ctl.routeType) {
            Track.RouteType.PATH -> {
                tvValLength.text = UnitFormatter.formatPreciseDistance(
                    measureListener.length,
                    pathState,
                    totals
                ).formatWithUnit(mapActivity)
                if (viewSwitcher.displayedChild != 0) {
                    viewSwitcher.displayedChild = 0
                }
            }

            Track.RouteType.AREA -> {
                tvValArea.text =
                    UnitFormatter.formatArea(measureListener.area, areaState, totals).formatWithUnit(
                        mapActivity
                    )
                tvValPerimeter.text =
                    "${mapActivity.getString(R.string.S3)}: " +
                            UnitFormatter.formatPreciseDistance(
                                measureListener.length,
                                pathState,
                                totals
                            ).formatWithUnit(
                                mapActivity
                            )

                if (viewSwitcher.displayedChild != 1) {
                    viewSwitcher.displayedChild = 1
                }
            }
        }
    }

    /**
     * Returns the activity's map view, asked for with -1 as the other lookups here do.
     */
    override fun getMapView(): MapViewController {
        return mapActivity.getMapView(-1)
    }

    /**
     * Called by the controller through attachListener and by loadTrack after the stored route type
     * is applied.
     */
    override fun onRouteTypeChanged(type: Track.RouteType) {
        // the radio button change is caused by code, not by the user; the buttons are on the
        // cursor panel, which is not built when the map spans several UTM zones
        ignoreCheckChange = true
        if (::rbTypePath.isInitialized) when (type) {
            Track.RouteType.PATH -> rbTypePath.isChecked = true
            Track.RouteType.AREA -> rbTypeArea.isChecked = true
        }
        refreshUi()
    }

    /**
     * Returns true only when the mode is active and the controller used the tap; only then does
     * the UI refresh.
     */
    fun handleTap(x: Float, y: Float): Boolean {
        return (active && (controller?.onTap(x, y, mapActivity.getMapView(-1)) ?: false)).also { if (it) refreshUi() }
    }

    /**
     * Gestures the controller uses trigger a refresh; all others return false so the map can
     * handle them.
     */
    fun handleGestureEvent(e: MotionEvent): Boolean {
        if (!active) return false
        val ctl = controller ?: return false
        if (ctl.onGestureEvent(e, mapActivity.getMapView(-1))) {
            refreshUi()
            return true
        }
        return false
    }

    /**
     * While the controller consumes a touch, the UI refreshes only on ACTION_UP, so a drag does
     * not reformat the readouts on every move event.
     */
    fun handleTouchEvent(e: MotionEvent): Boolean {
        if (!active) return false
        val ctl = controller
        if (ctl != null && ctl.onTouchEvent(e, mapActivity.mapView)) {
            if (e.action == MotionEvent.ACTION_UP) {
                refreshUi()
            }
            return true
        }
        return false
    }

    /**
     * Stores the current points as a new track (id -1L) with the current time, the route type
     * code, the bounding box centre and the current zoom. It then ends the mode and opens the
     * stored list.
     */
    fun saveMeasurement(name: String, desc: String) {
        val ctl = controller ?: return
        val storage = TrackStorage.get(mapActivity)
        val center = BoundingBox.fromTrackPoints(ctl.trackPoints).center()
        storage.saveTrack(
            Track(
                -1L,
                name,
                desc,
                System.currentTimeMillis(),
                ctl.routeType.code,
                center.latitude,
                center.longitude,
                getMapView().zoomLevel,
                ctl.trackPoints
            )
        )
        // Feedback is shown before the mode is finished, because finishing tears down the overlay.
        Toast.makeText(mapActivity, R.string.f0, Toast.LENGTH_LONG).show()
        finishActionMode()
        mapActivity.startActivity(Intent(mapActivity, StoredMeasurementsFragmentActivity::class.java))
    }

    /**
     * Passing setCenter = false adds the point without moving the map, but the map is still
     * redrawn.
     */
    fun addPointAt(gp: GeoPoint, setCenter: Boolean = true) {
        val ctl = controller ?: return
        ctl.addPoint(mapActivity.mapView, gp)
        refreshUi()
        with(mapActivity.mapView) {
            if (setCenter) setMapCenter(gp)
            redraw()
        }
    }

    val isActive: Boolean get() = active

    /**
     * Does nothing if no mode was started.
     */
    fun finishActionMode() {
        this.actionMode?.finish()
    }

    /**
     * With the stored list fragment shown, a first call removes only that fragment; a later call,
     * with no such fragment, ends the mode.
     */
    fun dismissStoredMeasurements() {
        val fm = mapActivity.supportFragmentManager
        val existing = fm.findFragmentByTag("stored_measurements")
        if (existing != null) {
            fm.beginTransaction().remove(existing).commit()
        } else {
            this.finishActionMode()
        }
    }

    /**
     * The new setting is applied the next time updateDisplay runs.
     */
    fun updateAreaUnit(settings: UnitFormatter.UnitSettings?) {
        areaState = settings
    }

    fun updatePathUnit(settings: UnitFormatter.UnitSettings?) {
        pathState = settings
    }

    /**
     * The item ids match those given to menu.add in onCreateActionMode. Returning false lets the
     * event go on unhandled.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                // Undo and redo return false when the controller has nothing to undo or redo.
                if (controller?.undo() == true) {
                    refreshUi()
                    return true
                }
            }

            2 -> {
                if (controller?.redo() == true) {
                    refreshUi()
                    return true
                }
            }

            3 -> {
                showUnitDialog()
                return true
            }

            4 -> {
                try {
                    // The target activity's class name comes from a string resource; if that class
                    // is missing, the error is logged and the click still counts as handled.
                    val cls = Class.forName(mapActivity.getString(R.string.o4))
                    mapActivity.startActivity(Intent(mapActivity, cls))
                } catch (e: ClassNotFoundException) {
                    ErrorLogger.log(e)
                }
                return true
            }

            5 -> {
                showSaveDialog()
                return true
            }

            6 -> {
                // The list is started for a result with this request code, so the activity gets
                // the result back.
                mapActivity.startActivityForResult(
                    Intent(
                        mapActivity, StoredMeasurementsFragmentActivity::class.java
                    ),
                    45764
                )
                return true
            }

            // Builds a shape of the matching type from the measured points and saves it. The shape
            // list opens only when save returns an id other than -1.
            10 -> {
                controller?.let { controller ->
                    val shape = when (controller.routeType) {
                        Track.RouteType.PATH -> ShapeBuilder.buildPath(mapActivity, controller.trackPoints)
                        Track.RouteType.AREA -> ShapeBuilder.buildArea(mapActivity, controller.trackPoints)
                    }
                    if (-1L != ShapeStorage.get(mapActivity)
                            .save(shape, mapActivity.getString(R.string.W2), controller.getName(mapActivity))
                    ) {
                        mapActivity.startActivity(
                            Intent(
                                mapActivity,
                                ShapeListFragmentActivity::class.java
                            )
                        )
                    }
                }
                return true
            }

            11 -> {
                val mapView = mapActivity.mapView
                val kmlReader: KmlReader = KmlParser()
                val doc = KmlDocument()
                // Reads a bundled KML asset and adds every point of the first placemark in the
                // first folder. The map is then fitted to those points.
                kmlReader.read(mapActivity, doc, mapActivity.assets.open("Umriss_BRD.kml"), null)
                val points = doc.folders.first().placemarks.first().points
                if (points != null) {
                    for (pt in points) {
                        controller?.addPoint(mapView, GeoPoint(pt.lat, pt.lon))
                    }

                    val bb = BoundingBox.fromTrackPoints(points)
                    mapView.setMapCenter(bb.center())
                    mapView.zoomTo(mapView.getZoomLevelFor(bb))
                    mapView.redraw()
                    refreshUi()
                }
                return true
            }

            // Opens the waypoint picker and passes the map centre as a Location under "orderLoc".
            12 -> {
                val center = mapActivity.mapView.getMapCenter()
                val dlg = WaypointPickerFragment()
                dlg.arguments = Bundle().apply {
                    putInt("mode", 1)
                    putInt("reqCode", 2318)
                    putParcelable("orderLoc", LocationProvider.toLocation(center))
                }
                DialogHelper.show(mapActivity, dlg)
            }
        }
        return false
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Keeps the screen on for the whole measuring session; onDestroyActionMode turns this off
        // again.
        TrackInfoDialogs.setKeepScreenOn(mapActivity, true)

        // 26 is the id of the measure overlay
        controller = mapActivity.getOverlayManager(-1)?.getOverlay(26) as CompassOverlay?
        val mapView = mapActivity.mapView
        val layoutInflater = mapActivity.layoutInflater
        // The view is inflated without attaching it, because it becomes the mode's custom view.
        val modeView = layoutInflater.inflate(R.layout.g, mapActivity.rootView, false)

        viewSwitcher = modeView.findViewById(R.id.na)
        tvValLength = modeView.findViewById(R.id.x8)
        tvValArea = modeView.findViewById(R.id.S6)
        tvValPerimeter = modeView.findViewById(R.id.Z8)
        // Starts with a zero perimeter, formatted with default settings, so the area readout is
        // not blank before the first refresh.
        tvValPerimeter.text = UnitFormatter.formatPreciseDistance(
            0.0,
            null,
            null
        ).formatWithUnit(mapActivity)

        // Projects the top-left and bottom-right map corners to UTM and compares their zones. Any
        // failure here is logged, and the mode goes on without the cursor panel.
        try {
            val mapProjection = UtmProjection()
            val mapRect = Rect()
            mapView.getDrawingRect(mapRect)
            val tmpPt = GeoPoint()
            mapView.screenToMap(mapRect.left.toFloat(), mapRect.top.toFloat(), tmpPt)
            tmpPt.normalize()
            val tmpPt2 = GeoPoint()
            mapView.screenToMap(mapRect.right.toFloat(), mapRect.bottom.toFloat(), tmpPt2)
            tmpPt2.normalize()

            val utm1 = UtmCoordinate()
            mapProjection.project(tmpPt, utm1)
            val utm2 = UtmCoordinate()
            mapProjection.project(tmpPt2, utm2)
            // the cursor panel is only offered when the visible map lies in one UTM zone
            val isMapInOneZone = utm1.getZoneId() == utm2.getZoneId()
            if (isMapInOneZone) {
                val panel = layoutInflater.inflate(R.layout.e, mapActivity.rootView, false)
                cursorPanel = panel
                val cursors: OnScreenCursorsView = panel.findViewById(R.id.u4)
                cursorsView = cursors
                // Each press pans one cursorStep; for example Up moves by (0, -cursorStep) in
                // screen pixels, then the map redraws and the UI refreshes.
                cursors.setListener(object : OnScreenCursorsView.OnCursorListener {
                    override fun onCursor(hitDir: OnScreenCursorsView.CursorDirection) {
                        when (hitDir) {
                            OnScreenCursorsView.CursorDirection.Up -> controller?.pan(mapView, 0f, -cursorStep)
                            OnScreenCursorsView.CursorDirection.Down -> controller?.pan(mapView, 0f, cursorStep)
                            OnScreenCursorsView.CursorDirection.Left -> controller?.pan(mapView, -cursorStep, 0f)
                            OnScreenCursorsView.CursorDirection.Right -> controller?.pan(mapView, cursorStep, 0f)
                            else -> {}
                        }

                        mapView.redraw()
                        refreshUi()
                    }
                })

                rbTypePath = panel.findViewById(R.id.B0)
                // A check made from code is skipped while ignoreCheckChange is set; only user
                // checks switch the route type. The flag is cleared after every call, whether it
                // was skipped or not.
                rbTypePath.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (!ignoreCheckChange && isChecked) {
                        controller?.setRouteType(mapView, Track.RouteType.PATH)
                        refreshUi()
                    }
                    ignoreCheckChange = false
                }

                rbTypeArea = panel.findViewById(R.id.A0)
                rbTypeArea.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (!ignoreCheckChange && isChecked) {
                        controller?.setRouteType(mapView, Track.RouteType.AREA)
                        refreshUi()
                    }
                    ignoreCheckChange = false
                }

                // The panel is added hidden, anchored at the bottom left of the root view, and
                // attached to the snackbar helper.
                panel.visibility = View.GONE
                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )

                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                mapActivity.rootView.addView(panel, lp)
                SnackbarHelper.attach(mapActivity, panel)
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        modeView.setOnClickListener {
            showUnitDialog()
        }

        mode.customView = modeView

        val res = mapActivity.resources
        // The spot image view is made once per callback instance. It is a square a third of the
        // screen wide, padded, and handed to the controller to draw into.
        if (overlayView == null) {
            val padding = res.getDimensionPixelSize(R.dimen.a)
            val iv = ImageView(mapActivity)
            iv.setBackgroundColor(Color.parseColor("#ffcccccd"))
            iv.visibility = View.GONE
            iv.setPadding(padding, padding, padding, padding)
            val screenW = TrackInfoDialogs.screenWidth(mapActivity)

            val w = (screenW / 3.0).toInt()
            val lp = RelativeLayout.LayoutParams(w, w)
            lp.addRule(RelativeLayout.ALIGN_LEFT)
            lp.topMargin = res.getDimensionPixelSize(R.dimen.p)
            lp.leftMargin = res.getDimensionPixelSize(R.dimen.r)

            mapActivity.rootView.addView(iv, lp)
            controller?.setSpotView(iv)
            overlayView = iv
        }

        // Registers this object for route type callbacks; see onRouteTypeChanged.
        controller?.attachListener(this)

        // Undo and redo show as icons when there is room; the other items sit in the overflow or
        // use default placement. onPrepareActionMode later sets which items are enabled or
        // visible.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.t6).setIcon(R.drawable.u0)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.D4).setIcon(R.drawable.i0)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.u6)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.k4)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.a5)
        menu.add(Menu.NONE, 6, Menu.NONE, R.string.K5)
        menu.add(Menu.NONE, 12, Menu.NONE, R.string.E).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        mapActivity.updateMenuHandle()
        mapActivity.hideDatafieldPanel()
        // Set only after the views and the menu exist, so events forwarded before this point are
        // ignored.
        active = true

        // A start track id takes precedence; waypoint ids are loaded only when no track id was
        // given.
        if (startTrackId != -1L)
            loadTrack(startTrackId)
        else
            wpIds?.let { loadWayPoints(it) }

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Removes the cursor panel only if one was built.
        cursorPanel?.let {
            SnackbarHelper.dismiss(mapActivity, it)
            mapActivity.rootView.removeView(cursorPanel)
        }

        // Removing overlay 26 discards the measured points. Clearing active afterwards makes the
        // handle methods return false again.
        mapActivity.getOverlayManager(-1)?.removeOverlay(26)
        mapActivity.attachToolbar()
        mapActivity.unregisterMapListener()
        mapActivity.restoreDatafieldPanel()
        TrackInfoDialogs.setKeepScreenOn(mapActivity, false)
        active = false
    }

    /**
     * Runs on every invalidate from refreshUi. With one point the save item is hidden; it appears
     * once a second point exists.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val undoItem = menu.findItem(1)
        undoItem.isEnabled = controller?.canUndo() == true

        val redoItem = menu.findItem(2)
        redoItem.isEnabled = controller?.canRedo() == true

        // The waypoint item shows only when stored waypoints exist; the same rule applies to
        // stored measurements below.
        menu.findItem(12).isVisible = waypointStore.getWaypointCount() > 0L
        menu.findItem(5).isVisible = (controller?.trackPoints?.size ?: 0) > 1

        // show the stored measurements item only when there are some
        menu.findItem(6).isVisible = trackStorage.count() > 0L

        return true
    }

    companion object {

        /**
         * Returns an empty string when there is no controller. A path gives its length; an area
         * gives "area / perimeter label: perimeter", built from the last measured values.
         */
        private fun buildSummary(self: MeasureActionModeCallback, context: Context): String {
            val ctl = self.controller ?: return ""
            return when (ctl.routeType) {
                Track.RouteType.PATH -> UnitFormatter.formatPreciseDistance(
                    self.measureListener.length,
                    self.pathState,
                    self.totals
                ).formatWithUnit(context)

                Track.RouteType.AREA -> UnitFormatter.formatArea(
                    self.measureListener.area,
                    self.areaState,
                    self.totals
                ).formatWithUnit(context) + " / " + "${self.mapActivity.getString(R.string.S3)}: " + UnitFormatter.formatPreciseDistance(
                    self.measureListener.length,
                    self.pathState,
                    self.totals
                ).formatWithUnit(
                    context
                )
            }
        }

        /**
         * Suggests the bounding box centre of the points in the user's coordinate format. When
         * there is no controller, it falls back to a fixed string resource.
         */
        private fun buildTrackName(self: MeasureActionModeCallback, context: Context): String {
            val points = self.controller?.trackPoints
            return if (points != null) {
                val center = BoundingBox.fromTrackPoints(points).center()
                CoordinateFormatterProvider.getFormatter(context).format(center)
            } else {
                context.getString(R.string.W2)
            }
        }
    }

    /**
     * A path gets a three-group unit picker and an area a two-group picker, each with its own
     * request code.
     */
    private fun showUnitDialog() {
        val ctl = controller ?: return
        when (ctl.routeType) {
            Track.RouteType.PATH -> TrackInfoDialogs.showThreeGroupPicker(mapActivity, 4565)
            Track.RouteType.AREA -> TrackInfoDialogs.showTwoGroupPicker(mapActivity, 4566)
        }
    }

    /**
     * Opens a two-field input dialog whose suggestions are the centre coordinates as the name and
     * the summary as the description. The action code identifies the result.
     */
    private fun showSaveDialog() {
        val appContext = mapActivity.applicationContext
        val dlg = TextInputDialogFragment()
        dlg.arguments = Bundle().apply {
            putString("title", appContext.getString(R.string.a5))
            putStringArray(
                "text.hints",
                arrayOf(appContext.getString(app.waypoint.R.string.T), appContext.getString(R.string.H0))
            )
            putStringArray(
                "text.sugs",
                arrayOf(buildTrackName(this@MeasureActionModeCallback, appContext), buildSummary(this@MeasureActionModeCallback, appContext))
            )
            putInt("action", 34542)
        }
        DialogHelper.show(mapActivity.supportFragmentManager, dlg)
    }

    /**
     * Load the given measurement from storage and add its points to the map.
     * @param trackId the id of the measurement to load from storage
     */
    fun loadTrack(trackId: Long) {
        val storage = TrackStorage.get(mapActivity)
        // Reads the track on the IO dispatcher, then applies it on the main thread; a null result
        // changes nothing.
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) { storage.getTrack(trackId) }

            result?.let { track ->
                controller?.let { ctl ->
                    ctl.setRedrawEnabled(false)
                    ctl.getHistory().clear()
                    ctl.trackPoints.clear()

                    for (tp in track.points) {
                        ctl.addPoint(mapActivity.mapView, tp)
                    }

                    // Type code 0 maps to PATH and any other value to AREA. A differing type is
                    // applied to the controller and then mirrored to the radio buttons.
                    val type = if (track.type == 0) Track.RouteType.PATH else Track.RouteType.AREA
                    if (type != ctl.routeType) {
                        ctl.changeRouteType(type)
                        onRouteTypeChanged(type)
                    }

                    ctl.setRedrawEnabled(true)
                }

                refreshUi()

                // Restores the centre and zoom saved with the track.
                with(mapActivity.mapView) {
                    setMapCenter(GeoPoint(track.centerLat, track.centerLon))
                    zoomTo(track.zoom)
                    redraw()
                }
            }
        }
    }

    /**
     * Loads the waypoints and their bounding box together on the IO dispatcher. It then replaces
     * the points in the returned order and fits the map to that box, leaving the route type
     * unchanged.
     */
    fun loadWayPoints(wpIDs: LongArray) {
        val store = WaypointDatabase.get(mapActivity)
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                store.getWaypointsByIds(
                    wpIDs
                )?.let {
                    Pair(
                        it,
                        BoundingBox.fromTrackPoints(it)
                    )
                }
            }

            result?.let { loaded ->
                controller?.let { ctl ->
                    ctl.setRedrawEnabled(false)
                    ctl.getHistory().clear()
                    ctl.trackPoints.clear()

                    for (wp in loaded.first) {
                        ctl.addPoint(mapActivity.mapView, wp.toGeoPoint())
                    }

                    ctl.setRedrawEnabled(true)
                }

                refreshUi()

                with(mapActivity.mapView) {
                    val bounds = loaded.second
                    val zoom = getZoomLevelFor(bounds)
                    setMapCenter(bounds.center())
                    zoomTo(zoom)
                    redraw()
                }
            }
        }
    }

    /**
     * A parcelable dialog option that carries one unit. The unit is written and read back as a
     * single Serializable in the same order.
     */
    class UnitSavedState(val unit: UnitValue.Unit) : OptionsDialog.Option() {

        private constructor(p: Parcel) : this(p.readSerializable() as UnitValue.Unit)

        /**
         * 0 because the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(unit)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UnitSavedState> =
                object : Parcelable.Creator<UnitSavedState> {
                    override fun createFromParcel(p: Parcel): UnitSavedState {
                        return UnitSavedState(p)
                    }

                    override fun newArray(size: Int): Array<UnitSavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
