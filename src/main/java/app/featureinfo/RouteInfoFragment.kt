/*
 * Shows a bottom sheet with one route's name, description, activity type, date and distance, plus
 * a legend line drawn in the route overlay's color. The text comes from a RouteTracker held in a
 * static companion field, so setTrack must be called before the view is created, or
 * loadRouteDetails returns without showing the sheet. From onCreate to onDestroy the fragment
 * listens to RouteStore export events and shared preference changes. It reloads details when its
 * route is exported and redraws the legend when the route color or line width preference changes.
 * Buttons and a popup menu pass the current routeId on to other activities and fragments.
 */
package app.featureinfo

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
import app.routes.RouteStore
import app.util.DateTimeFormatHelper
import app.util.FragmentNavigator
import app.util.Measurement
import app.util.ViewUtils as TextViewUtils
import app.util.UnitFormatter
import app.waypoint.ui.DbItemActionsFragment
import app.waypoint.ui.RouteEditFragment
import cachemap.CacheMapType
import res.AppStrings
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapAppDimenIds
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.RouteLayer
import com.miberen.mapapp.StylePrefsDefaults
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.prefs.V11RouteNavigationStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.RouteTracker

/**
 * Registered with RouteStore as an ExportListener and with the default shared preferences as a
 * change listener.
 */
class RouteInfoFragment : BaseBottomSheetFragment<Long>(), ExportListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * -1L means no route has been loaded yet; onRouteDetailsClick does nothing while this value is
     * held.
     */
    private var routeId: Long = -1L
    private val distanceFormatter = Measurement()
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvExtra: TextView
    private lateinit var mapLegendView: MapLegendView
    private lateinit var routeMan: RouteStore
    private lateinit var dateUtils: DateTimeFormatHelper
    private lateinit var btStartRoute: Button
    private lateinit var containerPeek: View

    override fun onItemStarted(type: ExportListener.ExportItemType, ids: LongArray) {}

    /**
     * Reloads only for ROUTE exports whose ids include this route, and only while the fragment is
     * added; other types and ids are ignored.
     */
    override fun onItemFinished(type: ExportListener.ExportItemType, ids: LongArray) {
        if (type == ExportListener.ExportItemType.ROUTE && this.isAdded) {
            context?.let { ctx ->
                if (ids.contains(routeId)) {
                    loadRouteDetails(ctx, routeId)
                }
            }
        }
    }

    /**
     * The text shown always comes from the static track's routeInfo; the routeId argument is used
     * only to look up the overlay line color and is stored afterwards.
     */
    fun loadRouteDetails(ctx: Context, routeId: Long) {
        // The local copy shadows the companion field, so the rest of the method uses one snapshot
        // even if setTrack is called meanwhile.
        val track = track ?: return
        val routeInfo = track.routeInfo
        if (routeInfo == null) {
            return
        }

        // The views are updated in a coroutine on the main dispatcher, so they are filled after
        // this method has returned.
        CoroutineScope(Dispatchers.Main).launch {
            (activity as MapActivity).getOverlayManager(-1)?.getRouteOverlay()?.let { overlay ->
                mapLegendView.lineColor = (overlay.getLineColor(routeId))
                mapLegendView.invalidate()
            }

            tvName.text = routeInfo.name
            TextViewUtils.bindText(tvDesc, routeInfo.description)
            TextViewUtils.bindText(tvActivity, routeInfo.activityType)
            tvDate.text = dateUtils.formatDate(routeInfo.date)
            tvDistance.text = UnitFormatter.formatShortDistance(routeInfo.distance, distanceFormatter).formatWithUnit(ctx)
            boundService?.let { binder ->
                if (binder.state == 32 || binder.state == 1024) {
                    btStartRoute.visibility = View.GONE
                }
            }

            // The field is set only after the views are bound, so export callbacks and button
            // handlers see the new id just before the sheet is shown.
            this@RouteInfoFragment.routeId = routeId
            showWhenReady()
        }
    }

    /**
     * Uses the default dimension until the peek container is laid out; afterwards, for example, a
     * 200px container with 16px padding gives 216.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) containerPeek.height + resources.getDimensionPixelSize(MapAppDimenIds.peek_height_padding)
        else resources.getDimensionPixelSize(MapAppDimenIds.peek_height_default)
    }

    private fun updatePeekHeight() {
        // Skipped when the fragment has no context; the sheet's peek height then stays unchanged.
        context?.let { ctx ->
            bottomSheet?.peekHeight = getPeekHeight(ctx)
        }
    }

    /**
     * Both listeners registered here are removed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeMan = RouteStore.getInstance(ctx).apply {
            addListener(this@RouteInfoFragment)
        }
        dateUtils = DateTimeFormatHelper(ctx)

        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.route_info, container, false)

        containerPeek = view.findViewById(ViewIds.container_peek)
        // The post runs after the first layout pass, so isLaidOut is true and the measured height
        // is used.
        containerPeek.post {
            updatePeekHeight()
        }

        mapLegendView = view.findViewById(ViewIds.map_legend)
        mapLegendView.type = MapLegendView.MapLegendMode.LINE

        tvName = view.findViewById(ViewIds.tv_name)

        tvDesc = view.findViewById(ViewIds.tv_desc)

        tvActivity = view.findViewById(ViewIds.tv_activity)

        tvDate = view.findViewById(ViewIds.tv_date)

        tvDistance = view.findViewById(ViewIds.tv_distance)

        tvExtra = view.findViewById(ViewIds.tv_extra)

        // This button is kept in a field because loadRouteDetails may hide it.
        btStartRoute = view.findViewById<Button>(ViewIds.bt_start_route).apply { setOnClickListener { onStartRouteClick(it) } }
        view.findViewById<Button>(ViewIds.bt_route_details).setOnClickListener { onRouteDetailsClick(it) }
        view.findViewById<Button>(ViewIds.bt_route_edit).setOnClickListener { onRouteEditClick(it) }
        view.findViewById<Button>(ViewIds.bt_db_item_actions).setOnClickListener { onDbItemsClick(it) }
        view.findViewById<Button>(ViewIds.bt_clear_route).setOnClickListener { onClearRouteClick(it) }

        val ctx = requireContext()
        view.findViewById<Button>(ViewIds.bt_more).apply { setOnClickListener { showRouteMenu(ctx, this, it) } }

        // Bundle.getLong returns 0 for a missing key, so -1L applies only when there are no
        // arguments at all.
        val id = arguments?.getLong("routeId") ?: -1L
        val ctx2 = requireContext()
        loadRouteDetails(ctx2, id)

        return view
    }

    private fun showRouteMenu(ctx: Context, button: Button, view: View) {
        PopupMenu(ctx, button).apply {
            with(menu) {
                add(Menu.NONE, MENU_ITEM_ID_SPECIFY_ZOOM, Menu.NONE, AppStrings.cache_map)
                add(Menu.NONE, MENU_ITEM_ID_STYLE, Menu.NONE, AppStrings.route_style)
            }

            // The menu item ids come from the companion constants that handleMenuItem switches on.
            setOnMenuItemClickListener { item -> handleMenuItem(item) }
            show()
        }
    }

    /**
     * Returns true for both known item ids, even when the zoom branch starts nothing, and false
     * for any other id.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        var processed = false
        when (item.itemId) {
            MENU_ITEM_ID_SPECIFY_ZOOM -> {
                if ((activity as MapActivity).canUseCurrentLayer()) {
                    val mapActivity = requireActivity() as MapActivity
                    val intent = Intent(mapActivity, CacheMapSpecifyZoomActivity::class.java)

                    val mapView = mapActivity.mapView
                    val layer = mapView.tiledMapLayer
                    // Nothing is started without a tiled layer. Otherwise the extras carry the
                    // route id plus the layer's timestamp and tile size and the map's base scale.
                    if (layer != null) {
                        intent.putExtra("cacheMapType", CacheMapType.Route.ordinal)
                        intent.putExtra("trackOrRouteId", routeId)
                        intent.putExtra("tcId", layer.timestamp)
                        intent.putExtra("zoomStart", layer.tileSize)
                        intent.putExtra("baseScale", mapView.baseScale)

                        mapActivity.startActivity(intent)
                    }
                }
                processed = true
            }

            MENU_ITEM_ID_STYLE -> {
                // The style screen gets the same routeId, which may still be -1L if no details
                // have loaded.
                val intent = Intent(activity, V11RouteNavigationStylePreferenceActivity::class.java)
                intent.putExtra("routeId", routeId)
                startActivity(intent)
                processed = true
            }
        }
        return processed
    }

    private fun onStartRouteClick(view: View) {
        startRouteNavigation()
    }

    private fun onRouteDetailsClick(view: View) {
        if (routeId != -1L) {

            // The details activity takes an array of ids; here it always holds one.
            val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
            intent.putExtra("routeIds", longArrayOf(routeId))
            startActivity(intent)
        }
    }

    private fun onRouteEditClick(view: View) {
        val frag = RouteEditFragment()
        val frgArgs = Bundle()
        // The edit fragment reads the route id under "_id", unlike the other screens.
        frgArgs.putLong("_id", routeId)
        frag.arguments = frgArgs

        FragmentNavigator.show(activity, frag)
    }

    private fun onDbItemsClick(view: View) {
        val frag = DbItemActionsFragment()
        val frgArgs = Bundle()
        // The route id is passed as a one-element array together with a fixed type code.
        frgArgs.putInt("dbItemType", 3)
        frgArgs.putLongArray("dbItemIDs", longArrayOf(routeId))
        frag.arguments = frgArgs

        FragmentNavigator.show(activity, frag)
    }

    private fun onClearRouteClick(view: View) {
        val mapActivity = activity as MapActivity
        // Removes overlay 29 from the overlay manager and redraws, so the route disappears from
        // the map before the sheet is dismissed.
        mapActivity.getOverlayManager(-1)?.removeOverlay(29)
        mapActivity.mapView.redraw()
        dismissSheet()
    }

    private fun startRouteNavigation() {
        // Without a track nothing is started and the sheet stays open.
        val track = track ?: return

        val activity = requireActivity()
        // Navigation starts only when the host is a MapActivity with a tracking service. The sheet
        // is removed in every case once a track exists.
        if (activity is MapActivity) {
            activity.getTrackingService()?.startNavigation(track)
        }
        removeBottomSheetFragment()
    }

    override fun onDestroy() {
        routeMan.removeListener(this);
        // Without a context the preference listener is not unregistered.
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key or preferences object is ignored, so neither legend property changes.
        if (sharedPreferences == null || key == null) return

        if (key == "pref_route_style_color") {
            // The current legend color is the fallback when the stored value is missing.
            mapLegendView.lineColor = (sharedPreferences.getInt(key, mapLegendView.lineColor))
            // postInvalidate queues a redraw and, unlike invalidate, may be called off the main
            // thread.
            mapLegendView.postInvalidate()
        } else if (key == "pref_track_style_line_width_int") {
            // The width is derived by StylePrefsDefaults rather than read directly from the
            // changed key.
            mapLegendView.lineWidth = (StylePrefsDefaults.getRouteLineWidth(requireContext(), sharedPreferences))
            mapLegendView.postInvalidate()
        }
    }

    companion object {
        /**
         * Item ids for the popup menu built in showRouteMenu.
         */
        private const val MENU_ITEM_ID_STYLE = 0x08
        private const val MENU_ITEM_ID_SPECIFY_ZOOM = 0x09

        // Held statically and shared by all instances
        private var track: RouteTracker? = null

        /**
         * Replaces the track used by every instance; it should be set before the fragment loads
         * its details.
         */
        fun setTrack(t: RouteTracker?) {
            track = t
        }
    }
}
