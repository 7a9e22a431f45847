/*
 * Passes fixes from the platform's GPS and network providers to one listener. startUpdates ends
 * any running session, stores the listener and options, and registers one shared callback for each
 * enabled provider on the main looper. Every fix goes through deliver, which remembers GPS fixes
 * and filters network ones. stopUpdates clears the listener and the remembered GPS fix and
 * unregisters the callback.
 */
package location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import app.util.ErrorLogger

/**
 * [LocationSource] over the Android location manager, using its GPS and network providers. A
 * network fix is passed on only while no GPS fix is fresh, or when it is more accurate.
 */
class DefaultLocationSource(ctx: Context) : LocationSource {

    private val appContext = ctx.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    private var listener: LocationSource.LocationListener? = null
    private var options = LocationSource.TrackingOptions()
    private var lastGpsFix: Location? = null

    private val providerListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            deliver(location, null)
        }

        override fun onLocationChanged(locations: MutableList<Location>) {
            if (locations.isNotEmpty()) deliver(locations.last(), locations)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Example: a GPS fix at time 0 with 5 m accuracy, then a network fix 4000 ms later with 20 m
     * accuracy. Since 4000 < 10000 and 20 >= 5, the network fix is dropped. At 12000 ms it would
     * be passed on. A network fix without accuracy is dropped inside the window too.
     */
    private fun deliver(location: Location, batch: MutableList<Location>?) {
        // After stopUpdates the listener is null, so callbacks that arrive late are ignored.
        val l = listener ?: return
        if (location.provider == LocationManager.GPS_PROVIDER) {
            lastGpsFix = location
        } else {
            val gps = lastGpsFix
            if (gps != null && location.time - gps.time < GPS_PREFERRED_MS &&
                (!location.hasAccuracy() || location.accuracy >= gps.accuracy)
            ) return
        }
        // With options enabled, the listener gets the batch, or a one-element list for a single
        // fix; otherwise it gets null.
        l.onLocationChanged(location, if (options.isEnabled) batch ?: mutableListOf(location) else null)
    }

    private fun enabledProviders(): List<String> {
        val lm = locationManager ?: return emptyList()
        // A provider whose enabled check throws counts as disabled.
        return PROVIDERS.filter { p ->
            try {
                lm.isProviderEnabled(p)
            } catch (e: Exception) {
                false
            }
        }
    }

    override fun getProviderName() = "Android LocationManager"

    override fun isRunning(ctx: Context, mode: LocationSource.FollowMode) = enabledProviders().isNotEmpty()

    override fun startUpdates(
        ctx: Context,
        listener: LocationSource.LocationListener,
        mode: LocationSource.FollowMode,
        options: LocationSource.TrackingOptions
    ) {
        // Stopping first keeps the callback from being registered twice and clears a GPS fix that
        // would otherwise suppress network fixes of the new session.
        stopUpdates()
        this.listener = listener
        this.options = options
        val lm = locationManager ?: return
        // When every fix is wanted there is no minimum interval; otherwise each provider reports
        // at most once per second. The minimum distance is zero in both cases.
        val minTime = if (options.isEnabled) 0L else MIN_TIME_MS
        for (provider in enabledProviders()) {
            try {
                lm.requestLocationUpdates(provider, minTime, 0f, providerListener, Looper.getMainLooper())
            } catch (e: SecurityException) {
                ErrorLogger.log(e)
            } catch (e: IllegalArgumentException) {
                ErrorLogger.log(e)
            }
        }
    }

    override fun stopUpdates() {
        listener = null
        lastGpsFix = null
        try {
            locationManager?.removeUpdates(providerListener)
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        const val MIN_TIME_MS = 1000L
        const val GPS_PREFERRED_MS = 10_000L
    }
}
