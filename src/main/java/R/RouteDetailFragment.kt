/*
 * Shows the details of one route and lets the user step through its turn instructions on a map.
 * onCreate reads the route id from the "route_id" argument, defaulting to -1, and gets the store
 * and overlay builder. onCreateView loads the route, its contour points and its instructions, then
 * shows the length and the title and fills the instruction list. Tapping a row outlines that
 * instruction's stretch of contour points on the child map, fits the map to it and shows its turn
 * sign. The contour list is set in onCreateView and read by the tap handler, so taps only work
 * after the view exists.
 */
package R

import geo.GeoPoint
import app.routes.RouteStore
import app.util.UnitFormatter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.AnimatedMapViewFragment
import com.miberen.mapapp.AppResourceIdsA
import com.miberen.mapapp.ViewIds
import com.miberen.views.RouteSignView

class RouteDetailFragment : Fragment() {

    private var routeId = -1L

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var routeMan: RouteStore
    private var instructions: ArrayList<GeoPoint>? = null
    private lateinit var routingUtils: RoutingUtils
    private lateinit var routeSignView: RouteSignView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeMan = RouteStore.getInstance(ctx)
        routeId = arguments?.getLong("route_id", -1L) ?: -1L
        routingUtils = RoutingUtils(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(AppResourceIdsA.fragmentRouteDetail, container, false)

        recyclerView = view.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        val ctx = requireContext()
        val tvLength = view.findViewById<TextView>(ViewIds.tvLength)

        val ri = routeMan.getRoute(routeId)
        instructions = routeMan.getContour(routeId)
        // The route must exist for routeId, since a missing route stops here before any view state
        // is set.
        tvLength.text = UnitFormatter.formatShortDistance(ri!!.distance(), null).formatWithUnit(ctx)

        // The activity title is left unchanged when the route name is blank.
        if (!ri.name().isBlank()) {
            activity?.title = ri.name()
        }

        tvEmpty = view.findViewById(android.R.id.empty)
        routeSignView = view.findViewById(ViewIds.routeSignView)

        // If the store returns no instruction list, the map is not fitted, no adapter is set and
        // the empty text stays visible.
        routeMan.getInstructions(routeId) ?.also { list ->
            val mapFragment = childFragmentManager.findFragmentById(ViewIds.mapFragment) as AnimatedMapViewFragment
            mapFragment.fitRouteById(routeId)

            recyclerView.adapter = RouteInstructionAdapter(ctx, list) { instruction ->
                val subContour = subInstructions(instruction.startIndex(), instruction.endIndex())
                val overlay = routingUtils.buildRouteOverlay(instructions!!, instruction.startIndex(), instruction.endIndex())
                mapFragment.routeDebugOverlay.setRouteOverlay(overlay)

                mapFragment.fitSegment(subContour)
                routeSignView.setTurnInstruction(instruction)
            }
            tvEmpty.visibility = View.GONE
        }

        return view
    }

    /**
     * Both ends are inclusive, so startIndex 2 and endIndex 5 copy contour points 2, 3, 4 and 5,
     * and both must be valid contour indices.
     */
    private fun subInstructions(startIndex: Int, endIndex: Int): ArrayList<GeoPoint> {
        val result = ArrayList<GeoPoint>(endIndex - startIndex)
        for (i in startIndex .. endIndex) {
            result.add(instructions!![i])
        }
        return result
    }
}
