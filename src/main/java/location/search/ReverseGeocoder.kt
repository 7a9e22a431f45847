package location.search

/**
 * Turns a position into a readable address; null when none could be found.
 */
interface ReverseGeocoder {
    fun reverseGeocode(lat: Double, lon: Double): String?
}
