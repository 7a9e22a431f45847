package util

import android.location.Location
import java.text.DateFormat
import java.util.Date
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Sunrise and sunset (the sun's ascent and descent) on the day and at the place of a location,
 * by the sunrise equation with standard refraction. Polar day or night gives no times.
 */
class AscentDescent(location: Location) {

    /** Sunrise and sunset in ms since the epoch, or null when the sun does not rise or set. */
    val sunrise: Long?
    val sunset: Long?

    init {
        val lat = Math.toRadians(location.latitude)
        val julianDay = floor(location.time / 86_400_000.0 + 2440587.5 - 2451545.0 + 0.0008 + 0.5)
        val meanSolarTime = julianDay - location.longitude / 360.0
        val m = Math.toRadians((357.5291 + 0.98560028 * meanSolarTime) % 360.0)
        val center = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m)
        val eclipticLon = Math.toRadians((Math.toDegrees(m) + center + 180.0 + 102.9372) % 360.0)
        val transit = 2451545.0 + meanSolarTime + 0.0053 * sin(m) - 0.0069 * sin(2 * eclipticLon)
        val declination = asin(sin(eclipticLon) * sin(Math.toRadians(23.4397)))
        val cosHourAngle = (sin(Math.toRadians(-0.833)) - sin(lat) * sin(declination)) / (cos(lat) * cos(declination))
        if (cosHourAngle < -1.0 || cosHourAngle > 1.0) {
            sunrise = null
            sunset = null
        } else {
            val halfDay = Math.toDegrees(acos(cosHourAngle)) / 360.0
            sunrise = toMillis(transit - halfDay)
            sunset = toMillis(transit + halfDay)
        }
    }

    /** Sunrise as local time of day, or "--". */
    fun getUpText(): String = format(sunrise)

    /** Sunset as local time of day, or "--". */
    fun getDownText(): String = format(sunset)

    private fun toMillis(julianDate: Double) = ((julianDate - 2440587.5) * 86_400_000.0).toLong()

    private fun format(time: Long?) = time?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) } ?: "--"
}
