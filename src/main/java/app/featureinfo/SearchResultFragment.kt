/*
 * Shows one search result in a bottom sheet and offers actions on it: save as a waypoint, navigate
 * to it, edit, show on the map, search nearby and view extra details. onCreateView inflates the
 * layout, finds every view, wires the buttons and then binds the PlaceResult passed under
 * "searchResult" in the arguments. bindSearchResult fills in the texts, distance and bearing from
 * the last known location, and the coordinates. It then sets the goto button state, starts an
 * optional network elevation lookup and calls showWhenReady. Dismissing the sheet clears the
 * results on the search overlay.
 */
package app.featureinfo

import model.Waypoint
import app.routes.WaypointDatabase
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.util.GeoCalculator
import app.util.LocationProvider
import app.util.Measurement
import app.util.NetworkUtils
import app.util.UnitFormatter
import app.util.setTextOrHide
import app.waypoint.ui.DbItemActionsFragment
import ui.ResultDetailsFragment as SearchInfoFragment
import location.search.PlaceResult
import location.search.SearchDialogLauncher

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.miberen.mapapp.AppResourceIdsA
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ErrorReporter
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MapAppDimenIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.MapServerClient
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TrackingServiceConnection
import com.miberen.mapapp.overlays.SearchResultsOverlay
import map.waypoint.WaypointOverlay

import com.miberen.mapapp.view.IdLabelView

import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment to inspect a single search result on the map
 */
class SearchResultFragment : BaseBottomSheetFragment<PlaceResult>(), TrackingServiceConnection.Listener {
    override val peekEnabled: Boolean = true

    /**
     * The measured height of this container is used as the peek height once it has been laid out.
     */
    private lateinit var containerPeek: View
    private lateinit var idLabelView: IdLabelView
    private lateinit var btMore: ImageButton
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvOpeningHours: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView

    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvLabel: TextView
    private lateinit var btSave: Button
    private lateinit var btShare: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btWeather: Button
    private lateinit var btExtra: Button
    private lateinit var btGoto: Button
    private val geoCalc = GeoCalculator()

    /**
     * This is assigned only after bindSearchResult runs, so the click handlers that read it return
     * early if no result was passed in the arguments.
     */
    private var searchResult: PlaceResult? = null

    /**
     * Elevation is requested only when the device is online and the preference is on; it defaults
     * to off. Failures are only logged, so the elevation text stays as the layout left it.
     */
    private fun fetchElevation(ctx: Context, gp: PlaceResult) {
        if (NetworkUtils.isOnline(ctx) && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREFS_KEY_FETCH_HEIGHT, false)) {
            MapServerClient.fetchByGeoPoint(ctx, gp, { json -> onElevationResult(ctx, json) }, object : ErrorReporter {
                override fun onError(errorCode: ErrorReporter.ErrorCode, message: String?) {
                    ErrorLogger.logMessage(message)
                }

            })
        }
    }

    /**
     * The response can arrive after the fragment has left its activity; the isAdded check matters
     * because getString needs an attached context. A missing or empty "result" array throws
     * JSONException, which is logged.
     */
    private fun onElevationResult(ctx: Context, json: JSONObject) {
        if (isAdded) {
            try {
                val results = json.getJSONArray("result")
                val result = results.getJSONObject(0)
                if (result != null && result.has("height")) {
                    val ele = result.getDouble("height")
                    tvElevation.text = getString(R.string.elevation_lower) + ": " + UnitFormatter.formatAltitude(ele, null).formatWithUnit(ctx)
                }
            } catch (e: JSONException) {
                ErrorLogger.logException(e)
            }

        }
    }

    private fun onSaveClicked(v: View) {
        saveToWaypoints()
        dismissSheet()
    }

    private fun onEditClicked(v: View) {
        openWaypointEditor()
    }

    private fun onGotoClicked(v: View) {
        navigateToWaypoint()
    }

    private fun onShowOnMapClicked(v: View) {
        showOnMap()
        // Not dismissSheet(): its onSheetDismissed clears the search markers just selected.
        removeBottomSheetFragment()
    }

    private fun showOnMap() {
        val act = activity
        val sr = searchResult ?: return
        if (act is MapActivity) {
            val oMan = act.getOverlayManager(-1)
            // Show this result on the search results overlay
            oMan?.getSearchResultsOverlay()?.setSearchResult(sr)
            act.mapView.invalidate()
        }
    }

    /**
     * Returns false only when there is no activity or no result. After a trial notice it returns
     * true without saving. The toast shows whenever a waypoint was built, even if the activity is
     * not a MapActivity.
     */
    private fun saveToWaypoints(): Boolean {
        val act = activity ?: return false
        val searchResult = searchResult ?: return false
        if (MapAppUtils.checkTrialAndNotify(act)) return true

        buildWaypoint()?.let { wp ->
            if (act is MapActivity) {
                val oMan = act.getOverlayManager(-1)
                if (oMan != null) {
                    val mlss = oMan.getSearchResultsOverlay()
                    mlss?.setSearchResult(searchResult)
                    // 2 is the id of the waypoints overlay
                    val wpOverlay =
                        oMan.getOverlay(2) as WaypointOverlay
                    wpOverlay.addWaypoint(wp)
                    act.mapView.invalidate()

                    dismissSheet()
                }
            }
            Toast.makeText(act, R.string.waypoint_created, Toast.LENGTH_SHORT).show()
        }

        return true
    }

    /**
     * The waypoint is stored with insertOrFind and then reloaded through the database. The result
     * is null when there is no context, no search result, or the conversion fails.
     */
    private fun buildWaypoint(): Waypoint? {
        val ctx = context ?: return null
        val searchResult = searchResult ?: return null

        val wpDB = WaypointDatabase.getInstance(ctx)
        MapAppUtils.toWaypoint(ctx, searchResult)?.let { wp ->
            return wpDB.reload(wpDB.insertOrFind(wp, true))
        }

        return null
    }

    /**
     * Passes the converted waypoint in "tmpWPs" with item type 0. It is never written to the
     * database first, unlike in buildWaypoint.
     */
    private fun openWaypointEditor() {
        val ctx = context ?: return
        val searchResult = searchResult ?: return
        val wp = MapAppUtils.toWaypoint(ctx, searchResult)
        DbItemActionsFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putParcelableArrayList("tmpWPs", arrayListOf(wp))
            }
        }.also { f ->
            FragmentNavigator.show(activity, f)
        }
    }

    /**
     * buildWaypoint stores the waypoint before the goto starts. If no service is bound, the
     * waypoint is still saved and drawn, and only the goto is skipped.
     */
    private fun navigateToWaypoint() {
        val trkService = boundService
        val wp = buildWaypoint() ?: return
        trkService?.startGoto(wp.latitude, wp.longitude, wp.name, wp.id)

        // add it to the overlay to reflect the newly added waypoint
        activity.let { f ->
            if (f is MapActivity) {
                val oMan = f.getOverlayManager(-1)
                if (oMan != null) {
                    val wpOverlay = oMan.getOverlay(2) as WaypointOverlay
                    wpOverlay.addWaypoint(wp)
                }
            }
        }

        dismissSheet()
    }

    /**
     * The result's extras map is passed whole under "stringMap". The button that leads here is
     * visible only when that map is not empty.
     */
    private fun openSearchInfo(searchResult: PlaceResult, v: View) {
        val fragment = SearchInfoFragment().apply {
            arguments = Bundle().apply {
                putSerializable("stringMap", searchResult.extras)
            }
        }
        FragmentNavigator.show(activity, fragment)
    }

    /**
     * The search dialog is opened only from a MapActivity and is centered on this result's
     * location.
     */
    private fun startNearbySearch(searchResult: PlaceResult, v: View) {
        activity.let { f ->
            if (f is MapActivity) {
                SearchDialogLauncher.showSearchDialog(
                    activity = f,
                    action = 2317,
                    location = LocationProvider.toLocation(searchResult),
                )
            }
        }
    }

    /**
     * The share button ends up opening the same editor as the edit handler set in onCreateView;
     * bindSearchResult replaces that listener with this one.
     */
    private fun onShareClicked(v: View) {
        openWaypointEditor()
    }

    /**
     * Works from the parameter rather than the searchResult field, which is still null during the
     * first call from onCreateView.
     */
    fun bindSearchResult(ctx: Context, searchResult: PlaceResult) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        idLabelView.text = searchResult.label
        if (searchResult.extras.isNotEmpty()) {
            btMore.visibility = View.VISIBLE
            btMore.setOnClickListener { v -> openSearchInfo(searchResult, v) }
        } else {
            btMore.visibility = View.GONE
        }

        tvName.text = searchResult.name
        tvDesc.setTextOrHide(searchResult.description)
        tvPhone.setTextOrHide(searchResult.phone)
        tvOpeningHours.setTextOrHide(searchResult.openingHours)

        // Distance is measured from the last known device location to the result, and the bearing
        // from the device toward the result. The bearing preference defaults to shown.
        LocationProvider.getLastKnownLocation(ctx)?.let { loc ->
            val mmnt = UnitFormatter.formatShortDistance(geoCalc.distanceBetween(searchResult, loc), null)
            tvDistance.text = mmnt.formatWithUnit(ctx)
            tvDistance.visibility = View.VISIBLE
            if (prefs.getBoolean(PREFS_MRK_BEAR, true)) {
                val bearing = geoCalc.bearingTo(loc, searchResult)
                tvBearing.text =
                    "${getString(R.string.bearing_short)}: ${
                        UnitFormatter.formatAngle(bearing.toFloat(), null).format(ctx, Measurement.LabelStyle.NORMAL)
                    }"
                tvBearing.visibility = View.VISIBLE
            } else
                tvBearing.visibility = View.GONE
        } ?: run {
            // With no known location only the distance is hidden; the bearing view keeps its
            // layout visibility.
            tvDistance.visibility = View.GONE
        }

        val rs = NetworkUtils
        // The nearby-search button is only ever made visible here, never hidden, so without
        // network it keeps its layout default.
        if (rs.isAvailable(ctx)) {
            btSearchNearby.setOnClickListener { v -> startNearbySearch(searchResult, v) }
            btSearchNearby.visibility = View.VISIBLE
        }

        val coordFormatter = CoordFormatFactory.formatterFromPrefs(ctx, prefs)
        val coordsText = coordFormatter.formatPointWithType(ctx, searchResult)
        tvCoords.text = coordsText
        coordsContainer.visibility = View.VISIBLE

        // Sets the goto button from the current binding now. The tracking service listener calls
        // onServiceBound again once a service connects.
        onServiceBound()

        btShare.setOnClickListener { view -> onShareClicked(view) }
        btShare.isEnabled = true
        btWeather.visibility = View.GONE

        // The lookup is asynchronous, so the sheet is shown before any elevation text arrives.
        fetchElevation(ctx, searchResult)

        showWhenReady()
    }

    /**
     * Hiding the sheet is turned into a full dismissal, so the overlay cleanup in onSheetDismissed
     * also runs.
     */
    override fun onSheetHidden() {
        super.onSheetHidden()
        dismissSheet()
    }

    /**
     * Overlay 28 is cast with as?, so if it is not a SearchResultsOverlay nothing is cleared,
     * though the map is still redrawn.
     */
    override fun onSheetDismissed() {
val act = activity

if (act is MapActivity) {
val oMan = act.getOverlayManager(-1)
val mlss = oMan?.getOverlay(28) as? SearchResultsOverlay
mlss?.setSearchResults(null)
act.mapView.invalidate()
}
}

/**
 * Before layout the container height is 0, so the peek height falls back to a fixed dimension.
 */
override fun getPeekHeight(ctx: Context): Int {
val res = if (containerPeek.isLaidOut) containerPeek.height else resources.getDimensionPixelSize(MapAppDimenIds.peek_height)
return res
}

/**
 * The goto button is enabled only while a tracking service is bound.
 */
override fun onServiceBound() {
val trkSvc = boundService
btGoto.setText(R.string.goto_lower)
btGoto.setOnClickListener { onGotoClicked(it) }
btGoto.isEnabled = trkSvc != null
}

/**
 * All the lateinit views must be assigned before bindSearchResult runs below. Reading one earlier
 * throws UninitializedPropertyAccessException.
 */
override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
val view = inflater.inflate(AppResourceIdsA.fragment_search_result, container, false)
containerPeek = view.findViewById(ResourceIds.container_peek)
idLabelView = view.findViewById(ResourceIds.id_label_view)
btMore = view.findViewById(ResourceIds.bt_more)
tvName = view.findViewById(ResourceIds.tv_name)
tvDesc = view.findViewById(ResourceIds.tv_desc)
tvPhone = view.findViewById(ResourceIds.tv_phone)
tvOpeningHours = view.findViewById(ResourceIds.tv_opening_hours)
tvElevation = view.findViewById(ResourceIds.tv_elevation)
tvBearing = view.findViewById(ResourceIds.tv_bearing)
tvDistance = view.findViewById(ResourceIds.tv_distance)

coordsContainer = view.findViewById(ResourceIds.coords_container)
tvCoords = view.findViewById(ResourceIds.tv_coords)
tvLabel = view.findViewById(ResourceIds.tv_label)
btSave = view.findViewById(ResourceIds.bt_save)
btSave.setOnClickListener { v -> onSaveClicked(v) }
btGoto = view.findViewById(ResourceIds.bt_goto)
btShare = view.findViewById(ResourceIds.bt_share)
btShare.setOnClickListener { v -> onEditClicked(v) }
btWeather = view.findViewById(ResourceIds.bt_weather)

val btShowOnMap = view.findViewById<Button>(ResourceIds.bt_show_on_map).apply {
    visibility = View.VISIBLE
    setOnClickListener { v -> onShowOnMapClicked(v) }
}
btExtra = view.findViewById(ResourceIds.bt_extra)
btSearchNearby = view.findViewById(ResourceIds.bt_search_nearby)

// App-specific data is loaded before any binding that may need it.
MapAppSpecificsProvider.getInstance(context).ensureLoaded()

arguments?.apply {
val searchResult = getParcelable<PlaceResult>("searchResult")

context?.also { ctx ->
searchResult?.also { sr ->
bindSearchResult(ctx, sr)
}
}

// The field is set even when the argument is missing, leaving it null and turning the action
// handlers into no-ops.
this@SearchResultFragment.searchResult = searchResult
}

return view
}

/**
 * These are the preference keys for the optional elevation lookup and for showing the bearing.
 */
companion object {
private const val PREFS_KEY_FETCH_HEIGHT = "mrkr.fetch_height"
private const val PREFS_MRK_BEAR = "mrkr_bear"
}
}
