package app.util

/** Text for a WGS84 position, latitude first. */
interface CoordinateFormat {
    fun format(lat: Double, lon: Double): String
}
