package location

import android.content.Context
import android.location.Location
import com.miberen.mapapp.AltitudeReference

/**
 * A provider of device positions (the Android location manager, or a flavor's own). The tracking
 * service and the location diagnostics screen subscribe to it.
 */
interface LocationSource {

    fun interface LocationListener {
        /**
         * @param lastLocation The newest fix.
         * @param locations All fixes of this delivery when intermediate fixes were asked for, else null.
         */
        fun onLocationChanged(lastLocation: Location, locations: MutableList<Location>?)
    }

    enum class FollowMode {
        /** Positions are wanted; the bearing comes from the fixes. */
        FollowPosition
    }

    class TrackingOptions {
        /** Deliver every fix, batched ones included, instead of the newest one only. */
        var isEnabled = false
    }

    /** Creates the source for a type id (preference `location_provider_typeid`). */
    fun interface Factory {
        fun createLocationSource(ctx: Context, typeId: String): LocationSource?
    }

    fun getProviderName(): String

    /** Whether the source can deliver fixes for [mode] now (a provider is switched on). */
    fun isRunning(ctx: Context, mode: FollowMode): Boolean

    fun startUpdates(ctx: Context, listener: LocationListener, mode: FollowMode, options: TrackingOptions)

    fun stopUpdates()

    /** What the altitudes of this source's fixes are measured against. */
    fun getAltRef(): AltitudeReference = AltitudeReference.DEFAULT

    companion object {
        /** Type id of [DefaultLocationSource]. */
        const val DEFAULT_TYPE_ID = "ALocationProviderALM"
    }
}
