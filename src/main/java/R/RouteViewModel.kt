/*
 * Holds the state of a route-planning screen and publishes it through LiveData: a start point, an
 * optional end point, the route types offered by the current routing provider, and the
 * alternatives returned for the chosen type. start must run first, because it sets the lateinit
 * start point and coordinate formatter, picks the default provider and loads its route types in
 * the background. recalculateRoutes then computes, on the IO dispatcher, either a route between
 * the two points or, with no end point, a route bounded by maxDistanceKm. A preference listener
 * replaces the route requester when the provider id setting changes and reloads the route types.
 */
package R

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.routing.RouteOption
import app.routing.RouteRequester
import app.routing.RouteRequesterBase
import app.routing.RouteResult2
import app.util.ErrorLogger
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3
import model.Route
import model.Waypoint
import nav.RouteRequesters as RouteRequesterRegistry
import location.search.GeoPointAddressLookup
import location.search.PhotonReverseGeocoder
import res.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteViewModel(app: Application) : AndroidViewModel(app), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Route type used by recalculateRoutes. It is set by loadRoutes from the saved index, and
     * while it is null recalculateRoutes returns without doing anything.
     */
    var selectedRoute: RouteOption? = null
    /**
     * Assigned only in start and swapPoints, so anything that reads it before start throws.
     */
    private lateinit var startPoint: GeoPoint
    private var endPoint: GeoPoint? = null
    private var noEndPoint: Boolean = false

    var provider: RouteRequesterBase? = null
        private set
    private var routeProvider: RouteRequester? = null

    /**
     * Set in start. describePoint needs it to format points that have no label or name.
     */
    private lateinit var cProv: CoordinateFormatter

    private val routingAvailable = MutableLiveData(false)

    val routes = MutableLiveData<List<RouteOption>>()
    val selectedAlternative = MutableLiveData<Route?>()
    val alternativeCount = MutableLiveData<Int?>()
    /**
     * Index into routeResult.points. findCurrentAlternative maps values past the end to the last
     * alternative.
     */
    val selectedIndex = MutableLiveData(0)
    val errorMessage = MutableLiveData<String?>()
    val loadingState = MutableLiveData(false)

    /**
     * Only used when there is no end point. It is converted to metres, so 25 km becomes 25000.0.
     */
    var maxDistanceKm: Float = 25f
    private val minLimit = MutableLiveData(2.5f)
    private val maxLimit = MutableLiveData(50f)

    val routeResult = MutableLiveData<RouteResult2?>()

    val startPointName = MutableLiveData<String?>()
    val endPointName = MutableLiveData<String?>()

    private val prefs: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

    val hasNoEndPoint: Boolean
        get() = noEndPoint

    private var listening = false

    /**
     * The listening flag tells onCleared that this listener must be unregistered.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
        listening = true
    }

    /**
     * The end name always takes the start name, but the start name takes the old end name only
     * when that is non-null. For example, start "A" with end null leaves both names as "A".
     */
    private fun swapPointNames() {
        val endName = endPointName.value
        endPointName.value = startPointName.value
        if (endName != null) {
            startPointName.value = endName
        }
    }

    /**
     * Without a requester, this returns a RouteResult2 built from a message, which
     * recalculateRoutes then shows as an error. RoutingUtils decides how many alternatives to
     * request.
     */
    private fun computeRoute(context: Context, routePref: RouteOption, waypoints: List<GeoPoint3>): RouteResult2? {
        val r = routeProvider ?: return RouteResult2("No route provider")
        val n = RoutingUtils.computeRouteCount(context, r, waypoints)
        val largeScreen = RoutingUtils.isLargeScreen(context)
        return r.calculateRoute(context.applicationContext, routePref, waypoints, n, largeScreen)
    }

    /**
     * The distance is in metres, and the only waypoint is the start point.
     */
    private fun computeRouteWithDistance(context: Context, routePref: RouteOption, startPoint: GeoPoint, distance: Double): RouteResult2? {
        val r = routeProvider ?: return RouteResult2("No route provider")
        val largeScreen = RoutingUtils.isLargeScreen(context)
        return r.calculateRouteWithDistance(context.applicationContext, routePref,
            arrayListOf(startPoint), distance, largeScreen)
    }

    /**
     * A null or blank lookup result keeps the name that describePoint produced. The kept text is
     * whatever follows the last comma, leading space included; for example, "Main St 1,
     * Springfield" gives " Springfield". Failures are only logged and never reach errorMessage.
     */
    private fun loadStartName() {
        viewModelScope.launch {
            try {
                val name = withContext(Dispatchers.IO) {
                    val revGeoCoder = PhotonReverseGeocoder()
                    // only the last part of a comma separated address is used
                    GeoPointAddressLookup.lookupAddress(revGeoCoder, startPoint)?.let { n ->
                        if (n.contains(",")) {
                            n.split(",").last()
                        } else {
                            n
                        }
                    }
                }

                if (!name.isNullOrBlank()) {
                    startPointName.value = name
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
    }

    /**
     * The filtering runs on IO, and the selection happens back on the main thread. With a saved
     * index of 3 and two types, the second type is chosen. An empty list leaves selectedRoute
     * null.
     */
    private fun loadRoutes(rrq: RouteRequester) {
        val appContext = getApplication<Application>().applicationContext
        viewModelScope.launch {
            val rTypes = withContext(Dispatchers.IO) {
                RoutingUtils.filterRouteTypes(appContext, rrq)
            }
            // restore the last used route type, falling back to the last one available
            val pos = prefs.getInt("nav.last_route_type.index", 0)
            selectedRoute = if (pos < rTypes.size) rTypes[pos] else rTypes.lastOrNull()
            routes.value = rTypes
        }
    }

    /**
     * Returns null until a route result exists. A selectedIndex that is too large falls back to
     * the last alternative.
     */
    private fun findCurrentAlternative(): Route? {
        val rRes = routeResult.value ?: return null
        val sIdx = selectedIndex.value ?: 0
        val coll = rRes.points
        return if (sIdx < coll.size) {
            coll[sIdx]
        } else {
            coll.last()
        }
    }

    /**
     * Picks the first of these that is available: the waypoint label, then a non-blank "name" tag,
     * then the formatted coordinates.
     */
    private fun describePoint(p: GeoPoint3): String? {
        if (p is Waypoint) return p.label
        if (p is GeoPoint) {
            val name = p.getTag("name")
            if (!name.isNullOrBlank()) {
                return name
            }
        }
        return cProv.formatPoint(p)
    }

    /**
     * Clears earlier results before the asynchronous loads, so observers never see routes from a
     * previous start point. Route types and the start name arrive later.
     */
    fun start(ctx: Context, startPoint: GeoPoint, endPoint: GeoPoint?, withNameLookup: Boolean) {
        val appContext = ctx.applicationContext

        cProv = CoordFormatFactory.formatterFromDefaults(ctx)

        this.startPoint = startPoint
        startPointName.value = describePoint(startPoint)

        this.endPoint = endPoint
        if (endPoint != null) {
            endPointName.value = describePoint(endPoint)
        }
        noEndPoint = endPoint == null

        provider = RouteRequesterRegistry.getDefaultRouteRequester(appContext)
        routeProvider = provider?.getRouteRequester(appContext)

        routes.value = emptyList()
        selectedAlternative.value = null
        routeResult.value = null
        errorMessage.value = null

        // Loads route types, and looks up the start name if requested, only when a requester
        // exists. Otherwise it reports the missing service.
        routeProvider?.also { rp ->
            loadRoutes(rp)

            if (withNameLookup) {
                loadStartName()
            }
        } ?: run {
            errorMessage.value = "No Route service"
        }
    }

    fun recalculateRoutes(ctx: Context) {
        val selRoutePref = selectedRoute ?: return

        // Stays false while computing and becomes true only after a successful result. A failure
        // leaves it false.
        loadingState.value = false
        viewModelScope.launch {
            val routeResult = withContext(Dispatchers.IO) {
                val end = endPoint
                if (end != null) {
                    computeRoute(ctx, selRoutePref, arrayListOf(startPoint, end))
                } else {
                    computeRouteWithDistance(ctx, selRoutePref, startPoint, 1000.0 * maxDistanceKm)
                }
            }

            // Success requires both the success flag and at least one alternative. Selection then
            // resets to the first alternative.
            if (routeResult?.isSuccess == true && routeResult.points.isNotEmpty()) {
                ErrorLogger.i("route alternatives: ${routeResult.points.size}")

                this@RouteViewModel.routeResult.value = routeResult
                selectedIndex.value = 0
                alternativeCount.value = routeResult.points.size

                selectedAlternative.value = findCurrentAlternative()
                loadingState.value = true

                // Saves the position of the used route type within the current routes list so that
                // loadRoutes preselects it next time. A type that is not in the list (-1) is not
                // saved.
                routes.value?.indexOf(selRoutePref)?.takeIf { it != -1 }?.also {
                    prefs.edit {
                        putInt("nav.last_route_type.index", it)
                    }
                }

                errorMessage.value = null
            } else {
                // Falls back to the localized generic message when there is no result or the
                // result has no message.
                val errMsg = routeResult?.errorMessage ?: ctx.getString(AppStrings.error_occurred)
                errorMessage.value = errMsg
                ErrorLogger.d(routeResult?.errorMessage ?: "An error occurred")
            }
        }
    }

    /**
     * Does nothing without an end point. The start point is copied before it is overwritten so
     * that it can become the new end point.
     */
    fun swapPoints(ctx: Context) {
        val end = endPoint ?: return

        swapPointNames()

        val tmp = GeoPoint(startPoint)
        startPoint = end
        endPoint = tmp

        recalculateRoutes(ctx)
    }

    /**
     * The index is not range-checked here. findCurrentAlternative maps overly large values to the
     * last alternative.
     */
    fun selectAlternative(idx: Int) {
        selectedIndex.value = idx
        selectedAlternative.value = findCurrentAlternative()
    }

    /**
     * There are three outcomes: an error for a missing requester, an error for a disabled feature,
     * or an asynchronous availability check that writes to routingAvailable.
     */
    fun initRouteService(ctx: Context, bboxMap: BoundingBox? = null) {
        val routeProvider = routeProvider
        if (routeProvider == null) {
            errorMessage.value = "No route service available"
        } else if (RoutingUtils.isMapFeatureEnabled(getApplication())) {
            val appCtx = getApplication<Application>().applicationContext
            routeProvider.checkAvailability(appCtx) {
                routingAvailable.value = it
            }
        } else {
            errorMessage.value = "Routing feature not enabled"
        }
    }

    /**
     * Clearing the result values drops references to the route data when the view model ends.
     */
    override fun onCleared() {
        if (listening) {
            PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
                .unregisterOnSharedPreferenceChangeListener(this)
        }
        selectedAlternative.value = null
        routeResult.value = null
        super.onCleared()
    }

    /**
     * Only the provider id key is handled. An unknown id changes nothing, while a registry entry
     * without a requester sets routeProvider to null and skips reloading the route types.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return
        when (key) {
            "routeprovider_id" -> {
                sharedPreferences.getString(key, null)?.also { providerId ->
                    val appCtx = getApplication<Application>().applicationContext
                    RouteRequesterRegistry.getRouteRequesterById(appCtx, providerId)?.also { rp ->
                        val routeProvider = rp.getRouteRequester(appCtx)
                        this.routeProvider = routeProvider
                        loadRoutes(routeProvider ?: return)
                    }
                }
            }
        }
    }

    companion object
}
