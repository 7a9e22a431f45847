package util

import android.location.Location
import model.Waypoint

object LocationUtils {

    /** The fix as a point named [name] (e.g. "My location" as a route start). */
    fun toGeoPoint(location: Location, name: String): Waypoint =
        Waypoint(name, location.latitude, location.longitude, location.time)
}
