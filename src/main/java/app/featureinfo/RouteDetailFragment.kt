/*
 * Shows a bottom sheet with one route's name, description, activity, date, distance and legend
 * line, and offers actions on that route. onCreateView inflates the views and calls loadRouteInfo
 * with the "routeId" argument. That coroutine reads the route from RouteStore on the IO
 * dispatcher, fills the views, stores the id in routeId and only then shows the sheet. The
 * fragment listens to RouteStore for finished exports and to the default shared preferences for
 * style changes, registering both in onCreate and removing both in onDestroy. Button and menu
 * handlers hand routeId to other screens, the tracking service or the route overlay.
 */
package app.featureinfo

import app.routes.RouteStore
import app.util.DateTimeFormatHelper
import app.util.FragmentNavigator
import app.util.Measurement
import app.util.ViewUtils as TextViewUtils
import app.util.UnitFormatter
import app.waypoint.ui.DbItemActionsFragment
import app.waypoint.ui.RouteEditFragment
import cachemap.CacheMapType
import com.miberen.mapapp.AppResourceIdsA
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.MapAppDimenIds
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StylePrefsDefaults
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.TrackRouteOps
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own ExportListener so RouteStore can report finished route exports. Acts as its own
 * preference listener so the legend follows style edits.
 */
class RouteDetailFragment : BaseBottomSheetFragment<Long>(), ExportListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var routeMan: RouteStore
    private lateinit var dateUtils: DateTimeFormatHelper

    private lateinit var containerPeek: View
    private lateinit var btStartRoute: Button
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvExtra: TextView

    /**
     * Stays -1 until loadRouteInfo finds the route. The details and start handlers check for -1
     * and do nothing while it holds.
     */
    private var routeId = -1L

    private val distanceFormatter = Measurement()

    /**
     * Before the peek container has been laid out its height is not usable, so a fixed default
     * dimension is returned instead. Afterwards the peek is the container height plus padding.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(MapAppDimenIds.peek_padding)
        } else {
            resources.getDimensionPixelSize(MapAppDimenIds.peek_height_default)
        }
    }

    /**
     * Does nothing once the fragment is detached and context is null.
     */
    private fun updatePeekHeight() {
        context?.let { ctx ->
            bottomSheet?.peekHeight = getPeekHeight(ctx)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()

        routeMan = RouteStore.getInstance(ctx)
        routeMan.addListener(this)
        dateUtils = DateTimeFormatHelper(ctx)

        // Must be balanced by the unregister call in onDestroy. Otherwise the preference manager
        // would keep calling into a destroyed fragment.
        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(AppResourceIdsA.frag_route_details, container, false)
        containerPeek = view.findViewById(ResourceIds.container_peek)
        // The posted runnable runs after the layout pass, so getPeekHeight can then use the
        // measured container height instead of the default.
        containerPeek.post {
            updatePeekHeight()
        }

        mapLegendView = view.findViewById(ResourceIds.legend)
        mapLegendView.type = MapLegendView.MapLegendMode.LINE
        tvName = view.findViewById(ResourceIds.tv_name)
        tvDesc = view.findViewById(ResourceIds.tv_desc)
        tvActivity = view.findViewById(ResourceIds.tv_activity)
        tvDate = view.findViewById(ResourceIds.tv_date)
        tvDistance = view.findViewById(ResourceIds.tv_distance)
        tvExtra = view.findViewById(ResourceIds.tv_extra)

        btStartRoute = view.findViewById(ResourceIds.bt_start_route)
        btStartRoute.setOnClickListener {
            startRouteTracking()
        }

        view.findViewById<Button>(ResourceIds.bt_details).setOnClickListener(::onRouteDetailsClick)

        view.findViewById<Button>(ResourceIds.bt_edit).setOnClickListener(::onShowTrackClick)

        view.findViewById<Button>(ResourceIds.bt_actions).setOnClickListener(::onDbItemClick)

        view.findViewById<Button>(ResourceIds.bt_hide).setOnClickListener(::onDeleteRouteClick)

        val ctx = requireContext()
        val menuButton: Button = view.findViewById(ResourceIds.bt_menu)
        menuButton.setOnClickListener { buttonview ->
            showRouteMenu(ctx, menuButton, buttonview)
        }

        // This local value shadows the routeId field. The field is only set inside loadRouteInfo
        // once the route has been read, and it stays -1 if the argument is missing.
        val routeId = arguments?.getLong("routeId") ?: -1L
        loadRouteInfo(requireContext(), routeId)

        return view
    }

    /**
     * Removes both listeners registered in onCreate before calling the superclass.
     */
    override fun onDestroy() {
        routeMan.removeListener(this)

        context?.let { ctx ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        super.onDestroy()
    }

    companion object

    /**
     * Item id 9 (cache map) is added only when the application reports a licence. Item id 8 (route
     * style) is always added. Both ids must match the cases in onRouteMenuItemClick.
     */
    private fun showRouteMenu(ctx: Context, button: Button, view: View) {
        val menu = PopupMenu(ctx, button)
        val menuM = menu.menu

        activity?.application?.let {
            if (MapAppUtils.isLicensed(it)) {
                menuM.add(Menu.NONE, 9, Menu.NONE, AppResourceIdsE.cache_map)
            }
        }

        menuM.add(Menu.NONE, 8, Menu.NONE, AppResourceIdsE.route_style)

        menu.setOnMenuItemClickListener(::onRouteMenuItemClick)

        menu.show()
    }

    /**
     * Returns false for any item id other than 8 or 9, so the click is reported as unhandled.
     */
    private fun onRouteMenuItemClick(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            8 -> {
                val intent = Intent(activity, V11RouteStylePreferenceActivity::class.java)
                intent.putExtra("routeId", routeId)
                startActivity(intent)
            }
            9 -> {
                // Nothing is started if the current layer can't be used or the map has no tiled
                // layer. The cache screen gets the route id, the layer timestamp and the current
                // zoom and scale.
                if ((activity as MapActivity).canUseCurrentLayer()) {
                    val mapActivity = requireActivity() as MapActivity
                    val tsIntent = Intent(requireActivity(), CacheMapSpecifyZoomActivity::class.java)
                    val mapView = mapActivity.mapView
                    val tml = mapView.tiledMapLayer
                    if (tml != null) {
                        tsIntent.apply {
                            putExtra("cacheMapType", CacheMapType.Route.ordinal)
                            putExtra("trackOrRouteId", routeId)
                            putExtra("tcId", tml.timestamp)
                            putExtra("zoomStart", mapView.zoomLevel)

                            putExtra("baseScale", mapView.baseScale)
                        }
                        mapActivity.startActivity(tsIntent)
                    }
                }
            }
            else -> result = false
        }

        return result
    }

    private fun onRouteDetailsClick(v: View) {
        // Skipped until a route has been loaded.
        if (routeId != -1L) {
            val dIntent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java).apply {
                putExtra("routeIds", longArrayOf(routeId))
            }
            startActivity(dIntent)
        }
    }

    private fun onShowTrackClick(v: View) {
        val routeFrag = RouteEditFragment().apply {
            arguments = Bundle().apply {
                putLong("_id", routeId)
            }
        }
        FragmentNavigator.showDialogFragment(activity, routeFrag)
    }

    /**
     * The route is passed as a one-element id array tagged with item type 3.
     */
    private fun onDbItemClick(v: View) {
        val dbItemDetailsFrag = DbItemActionsFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 3)
                putLongArray("dbItemIDs", longArrayOf(routeId))
            }
        }
        FragmentNavigator.showDialogFragment(activity, dbItemDetailsFrag)
    }

    /**
     * Removes only this route from the route overlay of overlay manager -1 and redraws the map. It
     * then closes the sheet even if no overlay was found.
     */
    private fun onDeleteRouteClick(v: View) {
        val mapActivity = activity as MapActivity
        val rl = mapActivity.getOverlayManager(-1)?.getRouteOverlay()
        if (rl != null) {
            rl.removeRoutes(listOf(routeId))
        }
        mapActivity.mapView.redraw()
        dismissSheet()
    }

    /**
     * When tracking starts, the result id is loaded onto the map, or an empty array if there is
     * none. The sheet is removed whether or not the activity is a MapActivity with a tracking
     * service.
     */
    private fun startRouteTracking() {
        if (routeId == -1L) return
        val act = requireActivity()
        if (act is MapActivity) {
            act.getTrackingService()?.let { ctrl ->

                TrackRouteOps.startRoute(act, ctrl, routeId) { result ->
                    if (result.success) {
                        val rl = result.id
                        val loadRouteIds = if (rl != null) longArrayOf(rl) else longArrayOf()
                        act.loadRoutes(loadRouteIds, result.mode)
                    }
                }
            }
        }

        removeBottomSheetFragment()
    }

    override fun onItemStarted(type: ExportListener.ExportItemType, ids: LongArray) {
        /*no-op*/
    }

    /**
     * Reloads the sheet only for route exports that include this route, and only while the
     * fragment is attached.
     */
    override fun onItemFinished(type: ExportListener.ExportItemType, ids: LongArray) {
        if (type == ExportListener.ExportItemType.ROUTE && isAdded && context != null) {
            val ourId = routeId in ids
            if (ourId) {
                loadRouteInfo(requireContext(), routeId)
            }
        }
    }

    /**
     * @param ctx the [Context] to use.
     * @param id the route's ID on the [RouteStore].
     */
    fun loadRouteInfo(ctx: Context, id: Long) {
        // The coroutine's scope is not tied to the fragment's lifecycle, so the attach and view
        // check after the IO call is what keeps views from being touched after the fragment is
        // gone.
        CoroutineScope(Dispatchers.Main).launch {
            val data = withContext(Dispatchers.IO) {
                routeMan.getRoute(id)
            }
            if (!isAdded || activity == null || view == null) return@launch

            // If RouteStore returns null, nothing is filled, routeId is left unchanged and the
            // sheet is never shown.
            data?.let { route ->
                val rl = (activity as MapActivity).getOverlayManager(-1)?.getRouteOverlay()
                rl?.apply {
                    // The legend line takes the colour the overlay uses for this id. When there is
                    // no route overlay, the legend keeps its previous colour.
                    mapLegendView.lineColor = getLineColor(id)
                    mapLegendView.invalidate()
                }
                tvName.text = route.name
                TextViewUtils.setTextOrHide(tvDesc, route.desc)
                TextViewUtils.setTextOrHide(tvActivity, route.activity)
                tvDate.text = dateUtils.formatDate(route.time)
                tvDistance.text = UnitFormatter.formatShortDistance(route.distance, distanceFormatter).format(ctx)

                getBoundService()?.let { srvcBinder ->
                    val srvc = srvcBinder
                    // hide the start button while a route is already being followed
                    if (srvc.state == 32 ||
                        srvc.state == 1024){
                        btStartRoute.visibility = View.GONE
                    }
                }

                // Set only after the views are filled, so button handlers that check for -1 stay
                // inactive until the data is on screen.
                routeId = id
                showWhenReady()
            }
        }
    }

    /**
     * Only two keys are handled and all others are ignored. postInvalidate is used so the legend
     * is redrawn on the UI thread.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (prefs == null || key == null) return

        when {
            key == "pref_route_style_color" -> {
                // The current legend colour is the fallback when the key has no stored value.
                mapLegendView.lineColor = prefs.getInt(key, mapLegendView.lineColor)
                mapLegendView.postInvalidate()
            }
            key == "pref_track_style_line_width_int" -> {
                // The width is read through StylePrefsDefaults rather than straight from the key.
                mapLegendView.lineWidth = StylePrefsDefaults.getRouteLineWidth(requireContext(), prefs)
                mapLegendView.postInvalidate()
            }
        }
    }
}
