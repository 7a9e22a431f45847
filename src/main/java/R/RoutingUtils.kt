package R

import overlay.MultiPointOverlay
import overlay.PointOverlay
import overlay.RouteOverlay
import geo.GeoPoint
import geo.GeoPoint3
import app.routing.RouteOption
import app.routing.RouteRequester as RoutingEngine
import app.util.DestinationCalculator
import app.util.GeoMath
import app.util.RouteMetrics
import com.miberen.mapapp.AttributeIds
import com.miberen.mapapp.AuxResourceIds
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapAppSpecificsProvider
import android.app.Application
import android.content.Context
import java.util.Locale
import kotlin.math.min

class RoutingUtils(private val ctx: Context) {

    private val bc = GeoMath.BearingCalculator()
    private val dc = DestinationCalculator()

    // Offsets every point sideways to both sides and joins both sides into one outline around the segment.
    fun buildRouteOverlay(points: ArrayList<GeoPoint>, fromIndex: Int, toIndex: Int): RouteOverlay {
        // A single index gets a point marker with the same 15.0 used as the side offset below.
        if (fromIndex == toIndex) {
            return PointOverlay(ctx, allocateRouteId(), points[fromIndex], 15.0)
        }
        val resultLeft = ArrayList<GeoPoint>()
        val resultRight = ArrayList<GeoPoint>()

        val result = MultiPointOverlay(ctx, allocateRouteId())

        for (i in fromIndex..toIndex) {
            val pt = points[i]
            // For the last index nextPt is the point itself, so bearingOut is taken from a
            // zero-length step.
            val nextPt = if (i < toIndex) points[i+1] else pt
            // Index 0 has no predecessor, so the point itself stands in as prevPt.
            val prevPt = if (i > 0) points[i-1] else pt
            val bearingIn = bc.calculate(prevPt, pt)
            val bearingOut = bc.calculate(pt, nextPt)
            // Adding 90 to the mean of the two bearing values turns it sideways: values 10 and 30
            // give an angle of 110.
            val bIn = bearingIn.first()
            var bOut = bearingOut.second()
            // Bring both bearings onto the same side of the 0/360 wrap before averaging.
            if (bOut - bIn > 180) bOut -= 360 else if (bIn - bOut > 180) bOut += 360
            val angle = 90 + (bIn + bOut) / 2
            val fs = dc.calculate(pt, 15.0, angle)
            resultLeft.add(fs.leftPoint())
            resultRight.add(fs.rightPoint())
        }

        // The right side is reversed so the outline runs out along the left offsets and back along
        // the right, forming one closed ring.
        resultRight.reverse()
        resultLeft.addAll(resultRight)

        for (p in resultLeft) {
            result.add(p)
        }

        return result
    }

    companion object {
        /**
         * Shared by all instances and reset only when the process restarts; ids start at 0.
         */
        private var nextRouteId = 0L
        fun allocateRouteId(): Long {
            val result = nextRouteId
            nextRouteId++
            return result
        }

        /**
         * Returns the route type options of the routing engine whose profile
         * is not listed in the filter array resource.
         *
         * @param ctx The context to be used.
         * @param routeRequester The routing engine.
         * @return The list of `RouteOption` instances that are not filtered out.
         */
        fun filterRouteTypes(ctx: Context, routeRequester: RoutingEngine): List<RouteOption> {
            // Only the language code of the default locale is passed to the engine.
            val language = Locale.getDefault().language
            val rtTypes = routeRequester.routeTypes(ctx, language)

            // Profiles whose label is listed in this string array are left out of the result.
            val profilesToFilterOut = ctx.getResources().getStringArray(AttributeIds.routingProfilesHidden)
            val result = ArrayList<RouteOption>()

            for (rto in rtTypes) {
                if (!profilesToFilterOut.contains(rto.profile.label)) {
                    result.add(rto)
                }
            }
            return result
        }

        /**
         * The amount of route requests.
         *
         * Limited by the routing engine and an integer resource; 1 if there are
         * more points than the engine allows or the distance exceeds its limit.
         *
         * @param ctx The context to be used.
         * @param routeRequester The currently active routeRequester.
         * @param routeDefPoints The route definition points.
         */
        fun computeRouteCount(ctx: Context, routeRequester: RoutingEngine, routeDefPoints: List<GeoPoint3>): Int {
            val pointsSize = routeDefPoints.size
            // More points than the engine accepts always yields a single request.
            if (pointsSize > routeRequester.maxPoints()) return 1

            val maxRouteCount = min(
                routeRequester.maxRouteCount(), ctx.resources.getInteger(AuxResourceIds.maxParallelRouteRequests)
            )

            // -1 means the engine has no distance limit.
            if (routeRequester.maxDistanceKm() != -1) {
                // Returns early so the total distance is not computed when only one request is
                // allowed anyway.
                if (maxRouteCount == 1) return 1
                val mct = RouteMetrics.totalDistance(routeDefPoints)
                // The limit is in km and is scaled by 1000 before comparing, so a 50 km limit
                // becomes 50000.
                if (mct < routeRequester.maxDistanceKm() * 1000) return maxRouteCount
                return 1
            } else {
                return maxRouteCount
            }
        }

        /**
         * Checks if feature 32768 is enabled in the app settings.
         *
         * @param app The Application instance.
         * @return `true` if to be enabled, `false` if not.
         */
        fun isMapFeatureEnabled(app: Application): Boolean {
            val ctx = app.applicationContext
            return MapAppSpecificsProvider.getInstance(ctx).getSettings(app).isFeatureSupported(ctx, 32768)
        }

        fun isLargeScreen(ctx: Context): Boolean {
            return ctx.resources.getBoolean(DimenIds.is_large_screen)
        }
    }
}
