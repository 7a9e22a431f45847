/*
 * Shows a tapped map point in a hideable bottom sheet, with its name or coordinates in the peek
 * area and distance, bearing, elevation, coordinates and action buttons below. onCreateView binds
 * the views and passes the "gp" argument to showFeature, which fills the views from the last known
 * location, stores the point and a fresh temporary waypoint, then starts optional address and
 * height fetches. Those fetches later overwrite the waypoint's name and altitude and the matching
 * views. The Save, Share, Goto and menu handlers all read the shared featureInfo and waypoint
 * fields. Marker preference changes set a flag that onResume turns into a full redraw.
 */
package app.featureinfo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager
import geo.GeoPoint
import geo.GeoPoint3
import model.Waypoint
import res.AppStrings
import app.routes.RouteStore
import app.routes.WaypointDatabase
import R.RoutingUtils
import app.util.ErrorLogger
import app.util.FeatureActions
import app.util.FragmentNavigator
import app.util.GeoCalculator
import app.util.LocationProvider
import app.util.Measurement
import app.util.NetworkUtils
import app.util.UnitFormatter
import app.waypoint.ui.DbItemActionsFragment
import app.waypoint.ui.WaypointFragment
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity as AddWaypointFromMapActivity
import com.miberen.mapapp.LayoutIds as AppLayoutIds
import res.AppStrings as AppStringIds
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.ErrorReporter
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapAppDimenIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.MapServerClient
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TrackingActions
import com.miberen.mapapp.TrackingServiceConnection
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import com.miberen.mapapp.view.TitledGroupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import location.search.GeoPointAddressLookup
import location.search.PhotonReverseGeocoder
import org.json.JSONException

/**
 *
 * Peek area: icon + name.
 *
 * Action area: extra info like elevation, bearing and distance to current location,
 * with Goto button, Save, Share, etc...
 */
class FeatureInfoFragment2 : BaseBottomSheetFragment<GeoPoint3>(),
    TrackingServiceConnection.Listener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object

    private lateinit var containerPeek: View
    private lateinit var icon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var titledGroup: TitledGroupView
    private lateinit var btMore: Button
    private lateinit var tvNotes: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btRoute: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btExtra: Button
    private lateinit var btWeather: Button

    /**
     * The point currently shown; it is set by showFeature and read by the coordinate, menu and
     * route handlers, which do nothing while it is null.
     */
    private var featureInfo: GeoPoint3? = null
    /**
     * Temporary waypoint built from featureInfo on each showFeature call; the async address and
     * height results write into it, so Save and Goto carry whatever has arrived by then.
     */
    private var waypoint: Waypoint? = null
    /**
     * Built in onCreate, which runs before onCreateView calls showFeature, so it is set before any
     * formatting happens.
     */
    private lateinit var coordProvider: CoordinateFormatter
    private val geoCalc = GeoCalculator()

    /**
     * Coroutines launched here resume on the main thread, so their results can be written to views
     * directly after the IO step.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun isHideable(): Boolean = true

    /**
     * Set by onSharedPreferenceChanged and consumed by onResume, so a marker setting that changes
     * while the sheet is in the background causes one redraw on return instead of one per change.
     */
    private var pendingRefresh = false

    /**
     * Both network fetches run only when the plugin is enabled and their preference is on (each
     * defaults to off); with the plugin disabled, elevation visibility is left as it was, and
     * showCoordsOverlay is still called with the flag.
     */
    private fun loadExtraInfo(ctx: Context, featureInfo: GeoPoint3) {
        val isPluginEnabled = NetworkUtils.isPluginEnabled(ctx)
        if (isPluginEnabled) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (prefs.getBoolean("mrkr.fetch_loc", false)) {
                // The reverse geocode runs on the IO dispatcher; the launch resumes on Main to
                // apply the result.
                scope.launch {
                    val addressText = withContext(Dispatchers.IO) {
                        GeoPointAddressLookup.lookupAddress(
                            PhotonReverseGeocoder(),
                            featureInfo
                        )
                    }

                    // The fragment may have been detached while the lookup ran, so views are
                    // touched only while it is still added; a null address leaves the coordinates
                    // as the name.
                    if (addressText != null && isAdded) {
                        waypoint?.name = addressText
                        tvName.text = addressText

                        // The peek height is recomputed after a 100 ms delay, so that
                        // getPeekHeight measures the container once the new name has been laid out
                        // rather than the earlier coordinate text.
                        containerPeek.postDelayed({
                            context?.let { ctx ->
                                val bottomSheet = getBottomSheet() ?: return@postDelayed
                                bottomSheet.peekHeight = getPeekHeight(ctx)
                            }
                        }, 100)

                        showWhenReady()
                    }
                }
            }

            if (prefs.getBoolean("mrkr.fetch_height", false)) {
                MapServerClient.fetchByGeoPoint(ctx, featureInfo,
                    { res ->
                        if (isAdded) {
                            try {
                                // A missing "result" array, or an empty one, makes these calls
                                // throw JSONException, which is caught below and only logged,
                                // leaving the elevation view unchanged.
                                val first = res.getJSONArray("result").getJSONObject(0)
                                if (first != null && first.has("height")) {
                                    val heightValue = first.getDouble("height")

                                    // Stored on the waypoint as a Float so that a later Save or
                                    // Goto carries the fetched height.
                                    waypoint?.altitude = heightValue.toFloat()
                                    val heightStr = UnitFormatter.formatAltitude(heightValue, null)
                                        .formatWithUnit(ctx)
                                    tvElevation.text = "${getString(AppStringIds.mapObjElevation)}: $heightStr"
                                    tvElevation.visibility = View.VISIBLE
                                }
                            } catch (e: JSONException) {
                                ErrorLogger.logException(e)
                            }
                        }
                    },
                    HeightErrorCallback()
                )
            } else {
                // With height fetching off, the elevation row is hidden, so no value from an
                // earlier display stays visible.
                tvElevation.visibility = View.GONE
            }
        }

        showCoordsOverlay(ctx, featureInfo, tvCoordsPlugin, isPluginEnabled)
    }


    /**
     * A waypoint's name takes precedence. Coordinates are used only when there is no waypoint or
     * its name is null or blank.
     */
    private fun getCoordinateText(featureInfo: GeoPoint3): String {
        val wp = waypoint
        return if (wp != null) {
            // showFeature creates the waypoint with an empty name, so coordinates are used until
            // the address lookup supplies a name.
            wp.name?.takeIf { it.isNotBlank() } ?: coordProvider.formatPoint(featureInfo)
        } else {
            coordProvider.formatPoint(featureInfo)
        }
    }

    /* Prepare a waypoint-instance based on this FeatureInfo-instance and
     * send it (using an Intent) to the AddWaypointFromMapActivity.
     * @return False if there is no waypoint, true otherwise.
     */
    private fun openAddWaypoint(): Boolean {
        val wp = waypoint ?: return false
        val act = requireActivity()
        // When this check returns true, the method returns true without opening the editor; the
        // Save handler dismisses the sheet either way.
        if (MapAppUtils.checkTrialAndNotify(act)) {
            return true
        }

        // A blank name is replaced with a unique one based on the default waypoint name, but only
        // while a context is available.
        if (wp.name.isBlank()) {
            context?.let { ctx ->
                val wpDb = WaypointDatabase.getInstance(ctx)
                wp.name = wpDb.createUniqueName(getString(AppStrings.waypointDefaultName))
            }
        }

        val addWaypointIntent = Intent(getActivity(), AddWaypointFromMapActivity::class.java)

        addWaypointIntent.putExtra("wp", wp)
        startActivity(addWaypointIntent)

        return true
    }

    /* Show a dialog that lists the actions the user
     * can perform with the temporary waypoint.
     */
    private fun showWaypointDialog() {
        val wp = waypoint ?: return
        val activity = requireActivity()

        // The dialog receives the temporary waypoint as a one-element list under "tmpWPs", along
        // with type 0.
        val frag = DbItemActionsFragment()
        val args = Bundle()
        args.putInt("dbItemType", 0)
        args.putParcelableArrayList("tmpWPs", arrayListOf(wp))
        frag.arguments = args

        FragmentNavigator.showDialogFragment(activity, frag)
    }

    /**
     * Acts only when hosted by MapActivity; any other host leaves the sheet open and does nothing.
     */
    private fun sendWaypointToTracking() {
        val wp = waypoint ?: return
        val act = activity ?: return

        if (act is MapActivity) {
            val trackingService = act.getTrackingService()
            // send the waypoint to the tracking service
            if (wp.id != -1L && trackingService != null) {
                TrackingActions.navigateTo(act, trackingService, wp)
            } else {
                val wpDb = WaypointDatabase.getInstance(act)
                wp.zoomLevel = act.getMapView(-1).getZoomLevel()
                val lastRowID = wpDb.insertWaypoint(wp, false)
                val gp = wp.toLocation()
                try {
                    trackingService?.startGoto(
                        gp.latitude,
                        gp.longitude, wp.name, lastRowID
                    )
                } catch (e: RemoteException) {
                    ErrorLogger.logException(e)
                }

            }
            // The sheet closes after either branch, including when startGoto threw and the error
            // was only logged.
            dismissSheet()
        }
    }

    /**
     * Wired to the Goto button by onServiceBound when the bound service's goto target matches this
     * waypoint.
     */
    private fun stopTracking() {
        getBoundService()?.stopGoto()
    }

    /*
     * Removes overlay 25 from the map activity's overlay manager.
     */
    override fun onSheetDismissed() {
        val act = activity
        if (act != null && act is MapActivity) {
            act.getOverlayManager(-1)?.apply {
                removeOverlay(25)
            } ?: return
        }
    }

    /**
     * Hiding the sheet closes it completely, so the hidden state is never kept.
     */
    override fun onSheetHidden() {
        dismissSheet()
    }

    /**
     * Sets the Goto button as a toggle: it cancels when the service's goto waypoint id is not -1
     * and equals this waypoint's id (0 when there is no waypoint), and starts a goto otherwise.
     * For example, service id 7 and waypoint id 7 give "cancel goto". With no bound service the
     * button is left unchanged.
     */
    override fun onServiceBound() {
        getBoundService()?.apply {
            val selectedWPId = getGotoWaypointId()
            if (selectedWPId != -1L && selectedWPId == waypoint?.id ?: 0L) {
                btGoto.isSelected = true
                btGoto.setText(AppStringIds.cancelGoto)
                btGoto.setOnClickListener { stopTracking() }

            } else {
                btGoto.isSelected = false
                btGoto.setText(AppStringIds.goTo)
                btGoto.setOnClickListener { sendWaypointToTracking() }
            }

            btGoto.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so preference changes are tracked for the
        // whole fragment lifetime, including while its view is not visible.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(this)

        val ctx = requireContext()
        coordProvider = CoordFormatFactory.formatterFromDefaults(ctx)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(AppLayoutIds.featureInfoFragment2, container, false)

        containerPeek = contentView.findViewById(ResourceIds.containerPeek)
        icon = contentView.findViewById(ResourceIds.icon)
        tvName = contentView.findViewById(ResourceIds.tvName)
        tvElevation = contentView.findViewById(ResourceIds.tvElevation)
        tvBearing = contentView.findViewById(ResourceIds.tvBearing)
        tvDistance = contentView.findViewById(ResourceIds.tvDistance)
        titledGroup = contentView.findViewById(ResourceIds.titledGroup)
        tvNotes = contentView.findViewById(ResourceIds.tvNotes)
        coordsContainer = contentView.findViewById(ResourceIds.coordsContainer)
        tvCoords = contentView.findViewById(ResourceIds.tvCoords)
        // Tapping the coordinates opens WaypointFragment with a GeoPoint built from the current
        // point, passed under "gpoint".
        tvCoords.setOnClickListener {
            featureInfo?.apply {
                val coordsFrag = WaypointFragment()
                val args = Bundle()
                args.putParcelable("gpoint", GeoPoint(this))
                coordsFrag.arguments = args
                FragmentNavigator.showDialogFragment(activity, coordsFrag)
            }
        }
        tvCoordsPlugin = contentView.findViewById(ResourceIds.tvCoordsPlugin)

        btSave = contentView.findViewById(ResourceIds.btSave)
        // The sheet is dismissed whatever openAddWaypoint returns, including when there is no
        // waypoint.
        btSave.setOnClickListener {
            openAddWaypoint()
            dismissSheet()
        }

        btGoto = contentView.findViewById(ResourceIds.btGoto)
        btShare = contentView.findViewById(ResourceIds.btShare)
        btShare.setOnClickListener {
            showWaypointDialog()
        }
        btWeather = contentView.findViewById(ResourceIds.btWeather)

        btRoute = contentView.findViewById(ResourceIds.btRoute)
        btSearchNearby = contentView.findViewById(ResourceIds.btSearchNearby)
        btExtra = contentView.findViewById(ResourceIds.btExtra)
        btMore = contentView.findViewById(ResourceIds.btMore)

        val ctx = requireContext()
        // The popup is built fresh on each tap with items 2 (share), 4 (copy) and 1 (settings);
        // the listener returns true for each id it handles and false for any other.
        btMore.setOnClickListener(View.OnClickListener { v: View? ->
            val popupMenu = PopupMenu(ctx, btMore)
            val menu = popupMenu.menu
            menu.add(0, 2, 0, getString(AppStringIds.share))
            menu.add(0, 4, 0, getString(AppStringIds.copyToClipboard))
            menu.add(0, 1, 0, AppStringIds.settings)
            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    2 -> {
                        val gp = featureInfo
                        if (gp != null) {
                            FeatureActions.shareLocation(gp, ctx)
                        }
                    }
                    3 -> {
                        val gp = featureInfo
                        if (gp != null) {
                            FeatureActions.openInExternalApp(gp, ctx)
                        }
                    }
                    4 -> {
                        val gp = featureInfo
                        if (gp != null) {
                            FeatureActions.copyToClipboard(gp, ctx)
                        }
                    }
                    5 -> {
                        val gp = featureInfo
                        gp?.apply {
                            startNavigation(this, null)
                        }
                    }
                    1 -> startActivity(
                        Intent(
                            getActivity(),
                            V11MapMarkerPreferenceActivity::class.java
                        )
                    )

                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            popupMenu.show()
        })

        MapAppSpecificsProvider.getInstance(context).getWeatherPlugin()

        val args = arguments
        if (args != null) {
            // The point arrives under "gp"; it is displayed only when present, and the field is
            // assigned even when it is null.
            val gp = args.getParcelable<GeoPoint3>("gp")
            if (gp != null) {
                showFeature(ctx, gp)
            }
            featureInfo = gp
        }
        return contentView
    }

    override fun onDestroy() {
        // Unregisters the listener registered in onCreate; this must run before super.onDestroy
        // while requireContext still returns a context.
        PreferenceManager
            .getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Applies a deferred refresh, for example after returning from the marker preference
        // screen that the More menu opens; the flag is cleared even when there is no point or
        // context to redraw with.
        if (pendingRefresh) {
            featureInfo?.apply {
                val gp = this
                context?.apply {
                    showFeature(this, gp)
                }
            }
            pendingRefresh = false
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (prefs == null || key == null) {
            return
        }

        // Only these marker keys mark the sheet for refresh; other keys are ignored, and nothing
        // is redrawn until the next onResume.
        when (key) {
            "mrkr.fetch_loc",
            "mrkr_coord_w3w",
            "mrkr.fetch_height",
            "mrkr_bear",
            "mrkr_dist" -> {
                pendingRefresh = true
            }
        }
    }

    /**
     * Without a last known location, the distance row is hidden and the bearing and route views
     * keep their earlier state. Distance is measured from the feature to the current location, and
     * bearing from the current location to the feature.
     */
    fun showFeature(ctx: Context, featureInfo: GeoPoint3) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        val currLoc = LocationProvider.getLastKnownLocation(ctx)
        when (currLoc) {
            null -> tvDistance.visibility = View.GONE
            else -> {
                val distanceInMeter = geoCalc.distance(featureInfo, currLoc)
                tvDistance.text = UnitFormatter.formatShortDistance(
                    distanceInMeter, null).formatWithUnit(ctx)
                tvDistance.visibility = View.VISIBLE

                // Bearing defaults to shown, unlike the fetch preferences, which default to off.
                if (prefs.getBoolean("mrkr_bear", true)) {
                    var bearing = geoCalc.bearing(currLoc, featureInfo)
                    tvBearing.text =
                        "${getString(AppStringIds.bearing)}: ${
                            UnitFormatter.formatAngle(bearing.toFloat(), null)
                                .format(ctx, Measurement.LabelStyle.NORMAL)
                        }"
                    tvBearing.visibility = View.VISIBLE
                } else {
                    tvBearing.visibility = View.GONE
                }

                val act = requireActivity()
                // The route button is only ever made visible here, when the map feature is enabled
                // and the host's track session can start routing; it is never hidden on a later
                // call.
                if (RoutingUtils.isMapFeatureEnabled(act.application)) {
                    val trackSession = (act as MapActivity).trackSession
                    if (trackSession != null && trackSession.canStartRouting()) {
                        btRoute.setOnClickListener {
                            navigateToDestination(featureInfo, getCoordinateText(featureInfo))
                        }
                        btRoute.visibility = View.VISIBLE
                    }
                }
            }
        }

        RouteStore.getInstance(ctx)
        btSearchNearby.visibility = View.GONE

        val formattedCoords = coordProvider.formatPointWithType(ctx, featureInfo)
        tvCoords.text = formattedCoords
        // The name starts as the formatted coordinates; a successful address lookup replaces it
        // later.
        tvName.text = formattedCoords
        coordsContainer.visibility = View.VISIBLE

        // Refreshes the Goto button for the bound service on each display; this runs before the
        // waypoint below is replaced.
        onServiceBound()

        btShare.setOnClickListener {
            showWaypointDialog()
        }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        // Each call replaces the waypoint with one that has an empty name and the current time,
        // discarding any name or altitude fetched for the previous display; it is created before
        // loadExtraInfo so the async results land on this instance.
        this.featureInfo = featureInfo
        waypoint = Waypoint("", featureInfo.latitude, featureInfo.longitude, System.currentTimeMillis())

        loadExtraInfo(ctx, featureInfo)

        showWhenReady()
    }

    /*
     * Return a 'peek' height: the measured peek container plus a margin,
     * or a default height as long as the container is not laid out.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            val containerHeight = containerPeek.measuredHeight
            val margin = resources.getDimensionPixelSize(MapAppDimenIds.peekMargin)
            // For example, a measured container of 120 px plus a 16 px peek margin gives a peek
            // height of 136 px.
            containerHeight + margin
        } else {
            resources.getDimensionPixelSize(MapAppDimenIds.defaultPeekHeight)
        }
    }

    /**
     * Height fetch failures are only logged with the returned code text; the error code is ignored
     * and the elevation view is left as it was.
     */
    private class HeightErrorCallback : ErrorReporter {
        override fun onError(errorCode: ErrorReporter.ErrorCode, returnCodeValue: String?) {
            ErrorLogger.log(returnCodeValue)
        }
    }

}
