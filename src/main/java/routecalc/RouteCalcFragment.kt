/*
 * Shows a panel that calculates a route between a start and an end point and lets the user store
 * it. Both points come from the fragment arguments; handleTap replaces the end, and handleBack
 * clears it. calculate draws the points on overlay 9 and runs the provider's first route type on a
 * background dispatcher. Back on the main dispatcher, while the end is still the one it started
 * with, it shows the first route found as the overlay's pending route. saveRoute passes that route
 * to RouteHolder and opens RouteEditFragment.
 */
package routecalc

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.waypoint.ui.RouteEditFragment
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.MapViewHost
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteEditOverlay
import com.miberen.mapapp.RouteHolder
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StringIds
import geo.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Route
import nav.RouteRequesters
import java.util.Locale

/**
 * The route calculation panel over the map: a route from `startPoint` to `endPoint` (arguments), or to the point
 * tapped next on the map, by the chosen routing provider. The route shows on the route edit overlay (9) and can be
 * stored (the host receives action 2312 as an [dialogs.InputDialog.Listener]).
 */
class RouteCalcFragment : Fragment() {

    /**
     * Only the arguments set start; end is also set by handleTap and set to null by handleBack.
     */
    private var start: GeoPoint? = null
    private var end: GeoPoint? = null
    /**
     * The last successful calculation; when it is not null, the save button is enabled.
     */
    private var route: Route? = null
    /**
     * True while a calculation runs; handleTap refuses taps then.
     */
    private var busy = false
    private lateinit var tvFrom: TextView
    private lateinit var tvTo: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btSave: Button

    /**
     * Covers the two getParcelable(String) calls, which have no class argument.
     */
    @Suppress("DEPRECATION")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        start = arguments?.getParcelable("startPoint")
        end = arguments?.getParcelable("endPoint")
        // 8 dp in pixels, e.g. 16 px at density 2.
        val pad = (8 * ctx.resources.displayMetrics.density).toInt()
        fun text() = TextView(ctx).apply { setTextColor(Color.WHITE) }
        tvFrom = text()
        tvTo = text()
        tvStatus = text()
        btSave = Button(ctx).apply {
            setText(R.string.routecalc_save)
            setOnClickListener { saveRoute() }
        }
        val buttons = LinearLayout(ctx).apply {
            addView(btSave)
            addView(Button(ctx).apply {
                setText(R.string.close)
                setOnClickListener { close() }
            })
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Dark grey at about 80 % opacity (0xCC of 0xFF).
            setBackgroundColor(Color.argb(0xCC, 0x21, 0x21, 0x21))
            setPadding(pad, pad, pad, pad)
            addView(tvFrom)
            addView(tvTo)
            addView(tvStatus)
            addView(buttons)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateViews()
        // An end point from the arguments starts the calculation at once; without one, the panel
        // waits for a tap.
        if (end != null) calculate()
    }

    override fun onDestroyView() {
        // Takes the route preview off the map when the panel goes; recycle is called on the map
        // view after the overlay changes, as elsewhere here.
        host()?.getOverlayManager(-1)?.removeOverlay(9)
        host()?.getMapView(-1)?.recycle()
        super.onDestroyView()
    }

    /** A tap on the map at [x], [y] (px) sets the destination and calculates the route. */
    fun handleTap(x: Float, y: Float): Boolean {
        // Returning false leaves the tap to the caller.
        if (busy || !isAdded) return false
        val mapView = host()?.getMapView(-1) as? ScreenTileMapView2 ?: return false
        // The screen pixel becomes a geo point, and normalize is applied to it before it is used
        // as the end.
        end = mapView.screenToMap(x, y, GeoPoint()).apply { normalize() }
        // Clears the previous route, so save stays disabled until the new result arrives.
        route = null
        calculate()
        return true
    }

    /** Back first drops a calculated route (to pick another destination); false when there is nothing to undo. */
    fun handleBack(): Boolean {
        // Nothing to undo, so false lets the caller handle the back press.
        if (route == null && end == null) return false
        route = null
        end = null
        // Takes the pending route off the overlay; showPoints then draws only the start, because
        // end is now null.
        overlay()?.clearPendingRoute()
        showPoints()
        updateViews()
        return true
    }

    private fun host() = activity as? MapViewHost

    /**
     * Overlay 9 of manager -1, created on first use; null when the host is not a MapViewHost or
     * the overlay has another type.
     */
    private fun overlay() = host()?.getOverlayManager(-1)?.getOrCreateOverlay(9) as? RouteEditOverlay

    /**
     * The point's name tag if it has one, else its coordinates in the default format.
     */
    private fun label(gp: GeoPoint): String =
        gp.getTag("name") ?: CoordFormatFactory.formatterFromDefaults(requireContext()).formatPoint(gp)

    private fun updateViews() {
        if (!isAdded) return
        tvFrom.text = getString(R.string.routecalc_from, start?.let { label(it) }.orEmpty())
        // Without an end, the panel asks the user to pick one.
        tvTo.text = end?.let { getString(R.string.routecalc_to, label(it)) } ?: getString(R.string.routecalc_pick_end)
        btSave.isEnabled = route != null && !busy
        // The status line is hidden only when no calculation runs and its text is empty.
        tvStatus.visibility = if (busy || tvStatus.text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun showPoints() {
        val overlay = overlay() ?: return
        // listOfNotNull drops a missing end, so only the start is drawn before a destination
        // exists.
        overlay.loadRoute(listOfNotNull(start, end), -1L)
        host()?.getMapView(-1)?.recycle()
    }

    private fun calculate() {
        val from = start ?: return
        val to = end ?: return
        val ctx = requireContext().applicationContext
        // Two-step lookup; a null at either step leaves rp null and shows the no-provider message.
        val rp = RouteRequesters.getRouteRequester(ctx)?.getRouteRequester(ctx)
        showPoints()
        if (rp == null) {
            tvStatus.setText(R.string.routecalc_no_provider)
            updateViews()
            return
        }
        busy = true
        tvStatus.setText(R.string.routecalc_busy)
        updateViews()
        // The coroutine runs on the main dispatcher so the result can update views; only the
        // request runs on Dispatchers.Default. The scope is not bound to the fragment, so isAdded
        // is checked afterwards.
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.Default) {
                try {
                    // Uses the first route type for the device language; first() throws on an
                    // empty list, and the catch turns that into a null result.
                    val type = rp.routeTypes(ctx, Locale.getDefault().language).first()
                    rp.calculateRoute(ctx, type, listOf(from, to), 0, false)
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                    null
                }
            }
            busy = false
            if (!isAdded) return@launch
            // Identity check: a handleBack during the request sets end to null, so end !== to, and
            // the stale result is dropped.
            if (end !== to) {
                tvStatus.text = ""
                updateViews()
                return@launch
            }
            // Only a successful result with at least one route counts; anything else shows the
            // result's error message or a generic error.
            val found = result?.takeIf { it.isSuccess }?.points?.firstOrNull()
            route = found
            if (found != null) {
                overlay()?.setPendingRoute(found.getRoutePoints().toMutableList())
                host()?.getMapView(-1)?.recycle()
                tvStatus.text = ""
            } else {
                tvStatus.text = result?.errorMessage ?: getString(R.string.error)
            }
            updateViews()
        }
    }

    private fun saveRoute() {
        val r = route ?: return
        // The route goes through RouteHolder; the dialog's arguments carry only a name suggestion
        // and the route info id.
        RouteHolder.hold(r)
        val dialog = RouteEditFragment().apply {
            arguments = Bundle().apply {
                putBoolean("store_with_on_finish_listener", true)
                putString("title", this@RouteCalcFragment.getString(StringIds.save_route))
                // Name suggestion: the route's own name, else the label of the end point.
                putString("name.sug", r.routeInfo.name ?: end?.let { label(it) })
                putInt("action", 2312)
                putBundle("xtra", Bundle().apply { putLong("routeInfoId", r.routeInfo.id) })
            }
        }
        FragmentNavigator.showDialog(activity, dialog)
    }

    private fun close() {
        // Removing the fragment leads to onDestroyView, which takes overlay 9 off the map.
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
