/*
 * Formats an Android Location by passing its latitude and longitude to format.
 */
package app.util

import android.location.Location

abstract class LocationFormatter : Validator(), CoordinateFormat {

    open fun formatLocation(loc: Location): String {
        return format(loc.latitude, loc.longitude)
    }
}
