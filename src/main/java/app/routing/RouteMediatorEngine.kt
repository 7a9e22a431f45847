/*
 * Fetches routes over HTTP from a routing mediator API and converts its JSON reply into routes.
 * route checks the point count and builds a request URL. It returns a cached result for an
 * identical URL; otherwise it downloads, parses with Gson and caches only successful results.
 * checkAvailability probes the service with a short test route on a background coroutine and
 * reports back on the main thread. The profile list is fixed and does not depend on context or
 * language.
 */
package app.routing

import android.content.Context
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3
import app.util.Downloader
import app.util.ErrorLogger
import app.util.ExceptionMessages
import app.util.NetworkUtils
import app.util.RouteMetrics
import com.miberen.mapapp.ObfuscatedStrings
import com.miberen.routing.MediatorRouteResult
import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AppStrings
import res.CheckIcons

/**
 * [RouteRequester] for the 'Routing Mediator' API
 */
class RouteMediatorEngine : RouteRequester {

    override val maxAlternatives: Int = 3
    override val maxPoints: Int = -1
    override val minPoints: Int = 2


    override fun checkAvailability(ctx: Context, bounds: BoundingBox?, cb: (Boolean) -> Unit) {
        // A new IO scope is made per call, and the callback is delivered on Main, with false when
        // offline or when the probe route fails.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            var success = false
            if (NetworkUtils.isOnline(ctx)) {
                try {
                    // The probe uses the first profile and two nearby fixed points, and any
                    // unsuccessful result reports unavailable.
                    success = route(ctx, profiles.first(), listOf(GeoPoint(51.0, 7.0), GeoPoint(51.01, 7.01)), debugOutput = false).isSuccess
                } catch (e: IOException) {
                    ErrorLogger.logError(e)
                }
            }

            withContext(Dispatchers.Main) {
                cb(success)
            }
        }
    }

    override fun routeWithSettlePoints(ctx: Context, routeType: RouteOption, settlePoints: List<GeoPoint>, maxDist: Double, mergeInstructions: Boolean): RouteResult2? {
        return null
    }

    /**
     * Each option pairs a profile with a short name and an icon, and profileName maps the profile,
     * not this name, into the request.
     */
    private val profiles = listOf(
            RouteOption(RouteOption.RouteProfile.FootWalking, "foot").apply {
                priority = CheckIcons.foot
            },
            RouteOption(RouteOption.RouteProfile.FootHiking, "hike").apply {
                priority = CheckIcons.hiking
            },
            RouteOption(RouteOption.RouteProfile.CyclingRegular, "bike").apply {
                priority = CheckIcons.bicycle
            },
            RouteOption(RouteOption.RouteProfile.CyclingMountain, "mtb").apply {
                priority = CheckIcons.mountainBike
            },
            RouteOption(RouteOption.RouteProfile.DrivingCar, "car").apply {
                priority = CheckIcons.car
            }
    )

    private val cache = RouteResultCache()

    override fun getProfiles(ctx: Context, lang: String): List<RouteOption> {
        return profiles
    }

    override fun route(ctx: Context, routeType: RouteOption, points: List<GeoPoint>, alternatives: Int, debugOutput: Boolean): RouteResult2 {

        // Zero or one point is rejected before any network work.
        if (points.size < 2) {
            return RouteResult2("At least 2 points must be given!")
        }

        val requestUrl = buildRequestUrl(points, routeType, alternatives)
        ErrorLogger.logDebug("mediator request: $requestUrl")

        // The key is the full URL, including device language and alternatives, so a language
        // change misses the cache.
        cache[requestUrl]?.let { cached ->
            return cached
        }

        return try {
            val downloader = Downloader()
            val result = downloader.fetchString(requestUrl)
            // A null body means the download failed, and its exception message is preferred over
            // the generic string.
            if (result.getResult() != null) {
                parseMediatorResult(result.getResult()!!, points, routeType).also {
                    if (it.isSuccess) {
                        // Failed parses are not cached, so the next identical request goes to the
                        // network again.
                        cache[requestUrl] = it
                    }
                }
            } else {
                RouteResult2(result.getException()?.message ?: ctx.getString(AppStrings.requestFailed))
            }
        } catch (e: Exception) {
            RouteResult2(ExceptionMessages.message(e, ctx))
        }
    }

    private fun buildRequestUrl(points: List<GeoPoint>, routeType: RouteOption, alternatives: Int): String {
        val url = ObfuscatedStrings.decode("GhsbAhxVXUAdHRobFxxBExsDHQgGAUEMHQJAEx0CXQkKBgwHIAAaBgpQHgABPg4bAVI=", "root")
        // The coordinates are appended directly after the base string, followed by the profile,
        // instructions, language, alternatives and provider parameters.
        return StringBuilder(url)
                .append(formatLonLats(points))
                .append("&profile=${profileName(routeType.profile)}")
                .append("&instructions=true")
                .append("&lang=${Locale.getDefault().language}")
                .append("&alternatives=$alternatives")
                .append("&provider=all")
                .toString()
    }

    private fun formatLonLats(points: List<GeoPoint3>) = StringBuilder().apply {
        points.forEachIndexed { idx, point ->
            append(RouteMetrics.format(point.lon))
            append(",")
            append(RouteMetrics.format(point.lat))

            if (idx < points.size - 1) {
                // ";" separates points here, e.g. lon,lat;lon,lat for two points.
                append(";")
            }
        }
    }.toString()

    private fun profileName(profile: RouteOption.RouteProfile): String {
        // There is no else branch, so the compiler requires every RouteProfile value to be listed,
        // and a new profile value must get a name here.
        return when (profile) {
            RouteOption.RouteProfile.FootWalking -> "FootWalking"
            RouteOption.RouteProfile.FootHiking -> "FootHiking"
            RouteOption.RouteProfile.CyclingRegular -> "CyclingRegular"
            RouteOption.RouteProfile.CyclingMountain -> "CyclingMountain"
            RouteOption.RouteProfile.DrivingCar -> "DrivingCar"
        }
    }

    private fun parseMediatorResult(result: String, rawPoints: List<GeoPoint>, routeProfile: RouteOption): RouteResult2 {
        return try {
            val mediatorResult = Gson().fromJson(result, MediatorRouteResult::class.java)
            // Each returned route is converted with the raw request points and the chosen option,
            // and an unsuccessful flag yields an error result.
            if (mediatorResult.success) {
                RouteResult2().apply {
                    mediatorResult.routes.forEach { bRoute ->
                        points.add(bRoute.toRouteModel(rawPoints, routeProfile))
                    }
                }
            } else {
                RouteResult2("Route request was not successful")
            }
        } catch (e: Exception) {
            // Parse errors become an error result here instead of reaching the catch in route.
            RouteResult2(ExceptionMessages.message(e))
        }
    }
}
