/*
 * Shows one waypoint, picked by the "featureId" argument, in a bottom sheet: its icon or photo
 * thumbnail, name, description, elevation, distance and bearing from the last known location,
 * coordinates, and buttons for goto, routing, pinning, closing and a popup menu. onCreate creates
 * the database, icon and thumbnail helpers; onCreateView then binds the views, wires the
 * listeners, calls showWaypoint and registers the fragment as a database listener, which
 * onDestroyView removes. The current waypoint is held in `waypoint`. Export callbacks reload it,
 * async thumbnails replace the icon, and onServiceBound sets the goto button's state from the
 * bound service.
 */
package app.featureinfo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.routes.WaypointDatabase
import R.RoutingUtils
import common.CommonStrings
import app.util.ActivityUtil
import app.util.ErrorLogger
import app.util.FileViewer
import app.util.FragmentNavigator
import app.util.GeoCalculator
import app.util.LocationProvider
import app.util.Measurement
import app.util.NetworkUtils
import app.util.UnitFormatter
import app.util.copy
import app.util.openOnMap
import app.util.setTextOrHide
import app.util.share
import app.waypoint.ui.DbItemActionsFragment
import app.waypoint.ui.MessageDialog
import res.AppStrings
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.WaypointDetailsActivity as EditWaypointActivity
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapAppDimenIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewHost
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TrackingActions
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.ui.ThumbnailProvider
import map.waypoint.WaypointOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import model.Waypoint

/**
 * Implements ExportListener to react to waypoint export events and ThumbnailProvider.Listener to
 * receive thumbnails loaded after binding.
 */
class WaypointInfoFragment : BaseBottomSheetFragment<Long>(), ExportListener, ThumbnailProvider.Listener {

    companion object

    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btWeather: Button
    private lateinit var btRoute: Button
    private lateinit var btPinned: Button
    private lateinit var btClose: Button
    private lateinit var btMore: Button

    /**
     * Null until showWaypoint finds the id. onItemFinished replaces it with a freshly loaded copy,
     * so handlers read it at click time and return early when it is null.
     */
    private var waypoint: Waypoint? = null

    private lateinit var wpMan: WaypointDatabase
    private lateinit var mapIcons: MapIconProvider
    private lateinit var waypointThumbProvider: ThumbnailProvider
    /**
     * Set true once a photo thumbnail is shown, either synchronously by loadInto or later in
     * onThumbReady. The icon click handler uses it to choose between opening the photo and opening
     * the editor.
     */
    private var thumbLoaded = false

    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView

    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView

    private val geoCalc = GeoCalculator()

    /**
     * Only runs when the "wp.coords" preference is on (default true). It passes the current
     * network availability to showCoordsOverlay along with the waypoint's point.
     */
    private fun showCoords(ctx: Context, wp: Waypoint) {
        val pm = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (pm.getBoolean("wp.coords", true)) {
            val coordsFmtAvailable = NetworkUtils.isAvailable(ctx)
            showCoordsOverlay(ctx, wp.geoPoint(), tvCoordsPlugin, coordsFmtAvailable)
        }
    }

    /**
     * Opens the item actions dialog for this single waypoint (item type 0, one id in the array)
     * and hides the sheet. Does nothing when no waypoint is loaded. The share button is wired
     * here.
     */
    private fun showAddToDialog() {
        val wp = waypoint ?: return
        val a = requireActivity()

        val dlg = DbItemActionsFragment()
        dlg.arguments = Bundle().apply {
            putInt("dbItemType", 0)
            putLongArray("dbItemIDs", longArrayOf(wp.id))
        }
        FragmentNavigator.show(a, dlg)
        hideSheet()
    }

    /**
     * Hides the sheet even when there is no activity to start the details screen from.
     */
    private fun openDetails(wp: Waypoint) {
        activity?.let {
            val intent = Intent(context, WaypointDetailsActivity::class.java)
            intent.putExtra("wp.id", wp.id)
            it.startActivity(intent)
        }
        hideSheet()
    }

    /**
     * Navigation starts only when the host is a MapActivity with a tracking service. Calling
     * onServiceBound afterwards refreshes the goto button so it can switch to its stop state.
     */
    private fun onGotoClick() {
        val navWp = waypoint ?: return
        val a = requireActivity()

        if (a is MapActivity) {
            a.getTrackingService()?.also {
                TrackingActions.navigateTo(a, it, navWp)
            }
        }

        hideSheet()
        onServiceBound()
    }

    /**
     * EditWaypointActivity is an import alias of WaypointDetailsActivity, so this launches the
     * same screen with the same "wp.id" extra as openDetails. Unlike openDetails, it does nothing
     * at all when no waypoint is loaded.
     */
    private fun openEditor() {
        waypoint?.also { wp ->
            activity?.let {
                val intent = Intent(context, EditWaypointActivity::class.java)
                intent.putExtra("wp.id", wp.id)
                it.startActivity(intent)
            }
            hideSheet()
        }
    }

    /**
     * Stops the bound service's goto and closes the sheet. Nothing is stopped when no service is
     * bound, but the sheet is still dismissed.
     */
    private fun stopTracking() {
        boundService?.stopGoto()
        dismissSheet()
    }

    private fun updatePinnedButton(wp: Waypoint) {
        btPinned.isSelected = wp.isPinned
        btPinned.setText(if (wp.isPinned) CommonStrings.labelPinned else CommonStrings.labelNotPinned)
    }

    /**
     * Icon fallback order: a photo thumbnail from the provider first, then the drawable for the
     * waypoint's symbol. The icon is hidden when the symbol has no mapping or no drawable.
     * Distance, bearing and coordinates are not touched here, so a rebind from onItemFinished
     * leaves them as they were.
     */
    private fun bindWaypoint(ctx: Context, wp: Waypoint) {
        if (!waypointThumbProvider.loadInto(wp, ivIcon)) {
            mapIcons.symbolFor(wp.symbol())?.let { mwpForImg ->
                ContextCompat.getDrawable(ctx, mwpForImg.drawableRes)?.also {
                    ivIcon.setImageDrawable(it)
                    ivIcon.visibility = View.VISIBLE
                } ?: run {
                    ivIcon.visibility = View.GONE
                }
            } ?: run {
                ivIcon.visibility = View.GONE
            }
        } else {
            thumbLoaded = true
        }

        tvName.text = wp.name()

        val desc = wp.description()
        tvDesc.setTextOrHide(desc)

        // The elevation line is built as the localized label, ": ", then the altitude with its
        // unit, and is hidden when the waypoint has no altitude.
        if (wp.hasAltitude()) {
            val sbElev = StringBuilder(getString(AppStrings.elevation)).append(": ")
            sbElev.append(UnitFormatter.formatAltitude(wp.altitude(), null).formatWithUnit(ctx))
            tvElevation.text = sbElev

            tvElevation.visibility = View.VISIBLE
        } else {
            tvElevation.visibility = View.GONE
        }

        // Posted so it runs after the new text has been laid out. getPeekHeight can then use the
        // measured containerPeek height instead of the default dimension.
        tvName.post {
            context?.also { ctx ->
                bottomSheet?.peekHeight = getPeekHeight(ctx)
            }
        }

        updatePinnedButton(wp)
    }

    /**
     * Any waypoint export start closes the sheet while the fragment is attached, whichever ids are
     * involved.
     */
    override fun onItemStarted(type: ExportListener.ExportItemType, ids: LongArray) {
        if (type != ExportListener.ExportItemType.WAYPOINT) return

        if (isAdded) {
            dismissSheet()
        }
    }

    /**
     * Reloads only when the shown waypoint's id is among the finished ids. The pending thumbnail
     * load is cancelled before rebinding. If the reload returns null, the old waypoint is kept.
     */
    override fun onItemFinished(type: ExportListener.ExportItemType, ids: LongArray) {
        if (type != ExportListener.ExportItemType.WAYPOINT) return

        waypoint?.also { wp ->
            if (ids.contains(wp.id)) {
                val wpUpdated = wpMan.getWaypoint(wp.id)
                if (wpUpdated != null) {
                    context?.also {
                        waypointThumbProvider.cancel()
                        bindWaypoint(it, wpUpdated)
                    }
                    waypoint = wpUpdated
                }
            }
        }
    }

    /**
     * If the id is not in the database, no view is bound, `waypoint` becomes null and the sheet is
     * still shown by showWhenReady.
     */
    fun showWaypoint(ctx: Context, featureId: Long) {

        val wp = wpMan.getWaypoint(featureId)
        if (wp != null) {

            bindWaypoint(ctx, wp)

            val pm = PreferenceManager.getDefaultSharedPreferences(ctx)

            // Without a last known location the distance is hidden, but tvBearing keeps its
            // previous visibility. Bearing is measured from the user to the waypoint and shown
            // only when "wp.bear" is true (default false).
            val loc = LocationProvider.getLastKnownLocation(ctx)
            if (loc != null) {
                val d = geoCalc.distanceBetween(wp.location(), loc)
                tvDistance.text = UnitFormatter.formatShortDistance(d, null).formatWithUnit(ctx)
                tvDistance.visibility = View.VISIBLE
                if (pm.getBoolean("wp.bear", false)) {
                    val brng = geoCalc.bearingBetween(loc, wp.location())
                    tvBearing.text = StringBuilder(getString(AppStrings.bearing)).append(": ").append(
                        UnitFormatter.formatAngle(brng.toFloat(), null).formatWithLabel(ctx, Measurement.LabelStyle.NORMAL)
                    ).toString()
                    tvBearing.visibility = View.VISIBLE
                } else {
                    tvBearing.visibility = View.GONE
                }
            } else {
                tvDistance.visibility = View.GONE
            }

            // The coordinates formatter is built from preferences each time this runs, so format
            // changes show up on the next call.
            if (pm.getBoolean("wp.coords", true)) {
                val fmt = CoordFormatFactory.formatterFromPrefs(ctx, pm)
                tvCoords.text = fmt.formatLocationWithType(ctx, wp.location())
                coordsContainer.visibility = View.VISIBLE
            } else {
                coordsContainer.visibility = View.GONE
            }

            // Routing is offered only when the map feature is enabled for the application and the
            // activity's trackSession reports it can start routing.
            requireActivity().also { act ->
                val routingService = if (RoutingUtils.isMapFeatureEnabled(act.application)) {
                    (act as MapActivity).trackSession
                } else null

                if (routingService != null && routingService.canStartRouting()) {
                    btRoute.setOnClickListener {
                        navigateToDestination(wp, wp.name())
                    }
                    btRoute.visibility = View.VISIBLE
                } else {
                    btRoute.visibility = View.GONE
                }

                // The weather button is always hidden here.
                btWeather.visibility = View.GONE
                // For an unpinned waypoint, close removes its marker from overlay 2, removes the
                // overlay once it is empty, and redraws. Pinned waypoints keep their marker. The
                // dismiss call also sits inside the MapActivity check. The marker is removed by
                // the captured featureId, not the reloaded waypoint's id.
                btClose.setOnClickListener {
                    if (act is MapActivity) {
                        if (waypoint?.isPinned == false) {
                            val mapViewHost = act as MapViewHost
                            val omr = mapViewHost.getOverlayManager(-1)
                            // 2 is the id of the waypoint overlay
                            val wpOverlay = omr?.getOverlay(2) as WaypointOverlay?
                            if (wpOverlay != null) {
                                wpOverlay.removeById(featureId)
                                if (wpOverlay.size() == 0) {
                                    omr?.removeOverlay(2)
                                }
                            }
                            (mapViewHost.getMapView(-1) as ScreenTileMapView2).redraw()
                        }

                        dismissSheet()
                    }
                }
            }

            // Runs after coordinates are bound, still only for a found waypoint.
            showCoords(ctx, wp)
        }

        // Assigned even when null, so a missing id clears any earlier waypoint.
        waypoint = wp

        showWhenReady()
    }

    /**
     * Clears the focused marker on overlay 2, if present, and redraws the map whenever the host is
     * a MapActivity with an overlay manager.
     */
    override fun onSheetDismissed() {
        activity?.also { act ->
            if (act is MapActivity) {
                act.getOverlayManager(-1)?.also { omr ->
                    if (omr.hasOverlay(2)) {
                        (omr.getOverlay(2) as WaypointOverlay).setFocused(null)
                    }
                    (act as MapActivity).mapView.redraw()
                }
            }
        }
    }

    /**
     * itemId is not compared with the shown waypoint. The bitmap is applied only while the
     * fragment is added and its activity is attached, so late callbacks after teardown are
     * dropped.
     */
    override fun onThumbReady(itemId: Long, bmp: Bitmap) {
        if (isAdded && ActivityUtil.isAttached(activity)) {
            ivIcon.setImageBitmap(bmp)
            thumbLoaded = true
            ErrorLogger.log("thumbReady")
        }
    }

    /**
     * Once laid out, the peek height is the measured peek container plus padding, for example a
     * 180 px container plus 16 px padding gives 196. Before layout, the fixed default height is
     * used.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(MapAppDimenIds.peekPadding)
        } else {
            resources.getDimensionPixelSize(MapAppDimenIds.defaultPeekHeight)
        }
    }

    /**
     * These helpers must exist before onCreateView, which calls showWaypoint and registers the
     * listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        wpMan = WaypointDatabase.getInstance(ctx)
        mapIcons = MapIconProvider(ctx)
        waypointThumbProvider = ThumbnailProvider(ctx, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.waypointInfo, container, false)

        view.findViewById<View>(ViewIds.containerPeek).also { containerPeek = it }

        view.findViewById<ImageView>(ViewIds.ivIcon).also { ivIcon = it }
        view.findViewById<TextView>(ViewIds.tvName).also { tvName = it }
        view.findViewById<TextView>(ViewIds.tvDesc).also { tvDesc = it }
        view.findViewById<TextView>(ViewIds.tvElevation).also { tvElevation = it }
        view.findViewById<TextView>(ViewIds.tvBearing).also { tvBearing = it }
        view.findViewById<TextView>(ViewIds.tvDistance).also { tvDistance = it }

        view.findViewById<View>(ViewIds.coordsContainer).also { coordsContainer = it }
        view.findViewById<TextView>(ViewIds.tvCoords).also { tvCoords = it }
        view.findViewById<TextView>(ViewIds.tvCoordsPlugin).also { tvCoordsPlugin = it }

        view.findViewById<Button>(ViewIds.btGoto)
            .also { btGoto = it }

        view.findViewById<Button>(ViewIds.btShare)
            .also { btShare = it }
            .setOnClickListener {
                showAddToDialog()
            }
        view.findViewById<Button>(ViewIds.btRoute)
            .also { btRoute = it }
        view.findViewById<Button>(ViewIds.btWeather)
            .also { btWeather = it }

        // A pin toggle flips the flag and button at once, then saves on the IO dispatcher. The
        // save runs in a new scope that is not tied to the fragment's lifecycle, so it continues
        // after the sheet closes.
        view.findViewById<Button>(ViewIds.btPinned).also { b ->
            btPinned = b
            b.setOnClickListener {
                waypoint?.also { wp ->
                    wp.isPinned = !wp.isPinned

                    updatePinnedButton(wp)

                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            wpMan.saveWaypoint(wp)
                        }
                    }
                }
            }
        }

        view.findViewById<Button>(ViewIds.btClose).also { btClose = it }

        MapAppSpecificsProvider.getInstance(context).ensureLoaded()

        val ctx = requireContext()

        // get the args
        val featureId = arguments?.getLong("featureId", -1L) ?: -1L
        // -1 marks a missing argument. Only with a real id does an icon tap open the first photo
        // when a thumbnail is showing. Without an id, the tap always goes to the editor.
        if (featureId != -1L) {
            ivIcon.setOnClickListener {
                if (thumbLoaded) {
                    // The photos are looked up by the current waypoint id, falling back to
                    // featureId. When there are no photos, the tap does nothing.
                    val photoRefs = wpMan.getPhotos(waypoint?.id ?: featureId)
                    if (photoRefs.isNotEmpty()) {
                        val ref = photoRefs.first()
                        val f = File(ref.path)
                        FileViewer.openFile(ctx, FileViewer.uriFor(ctx, f))
                    }
                } else {
                    openEditor()
                }
            }

            showWaypoint(ctx, featureId)
        } else ivIcon.setOnClickListener {
            openEditor()
        }

        view.findViewById<Button>(ViewIds.btMore).also { btMore = it }
        btMore.setOnClickListener {
            PopupMenu(ctx, btMore).also { pm ->
                val menu = pm.menu
                // Each item id here is matched by the when branches in the click listener below,
                // so the ids and branches must be changed together.
                menu.add(0, 1, 0, AppStrings.edit)
                menu.add(0, 0, 0, CommonStrings.details)
                menu.add(0, 6, 0, CommonStrings.delete)
                menu.add(0, 3, 0, getString(AppStrings.share))
                menu.add(0, 5, 0, getString(AppStrings.copy))
                menu.add(0, 2, 0, AppStrings.settings)

                pm.setOnMenuItemClickListener { mi ->
                    when (mi.itemId) {
                        0 -> {
                            waypoint?.also { openDetails(it) }
                            true
                        }
                        1 -> {
                            openEditor()
                            true
                        }
                        // Only a confirmation dialog is shown here. It carries action code 34543
                        // and the waypoint id in "returnData" for whoever handles the result.
                        6 -> {
                            MessageDialog().also { dialog ->
                                dialog.arguments = Bundle().apply {
                                    putString("title", getString(AppStrings.deleteConfirmTitle, getString(CommonStrings.waypoint)))
                                    putInt("action", 34543)
                                    putParcelable("returnData", Intent().apply {
                                        putExtra("wpId", waypoint?.id ?: featureId)
                                    })
                                }

                                FragmentNavigator.show(activity, dialog)
                            }
                            true
                        }
                        2 -> {
                            val intent = Intent(activity, V11MapWaypointsPreferenceActivity::class.java)
                            startActivity(intent)
                            true
                        }
                        3 -> {
                            waypoint?.also { wpp -> wpp.share(ctx) }
                            true
                        }
                        4 -> {
                            waypoint?.also { wpp -> wpp.openOnMap(ctx) }
                            true
                        }
                        5 -> {
                            waypoint?.also { wpp -> wpp.copy(ctx) }
                            true
                        }
                        else -> false
                    }
                }
                pm.show()
            }
        }

        // Paired with removeListener in onDestroyView, so callbacks stop once the view is gone.
        wpMan.addListener(this)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        wpMan.removeListener(this)
    }

    /**
     * Hiding the sheet runs the same marker-focus cleanup as dismissing it.
     */
    override fun onSheetHidden() {
        onSheetDismissed()
        super.onSheetHidden()
    }

    /**
     * The goto button becomes "stop" when the service's goto target is the shown waypoint, and
     * "start" otherwise, including when no waypoint is loaded. It is enabled only here, so without
     * a bound service it keeps its layout state.
     */
    override fun onServiceBound() {
        boundService?.also { service ->
            val activeRouteWpId = service.getGotoWaypointId()
            val btn = btGoto
            val wp = waypoint
            if (wp != null && activeRouteWpId == wp.id) {
                btn.isSelected = true
                btn.setText(AppStrings.stopGoto)
                btn.setOnClickListener {
                    stopTracking()
                }
            } else {
                btn.isSelected = false
                btn.setText(AppStrings.startGoto)
                btn.setOnClickListener {
                    onGotoClick()
                }
            }
            btn.isEnabled = true
        }
    }
}
