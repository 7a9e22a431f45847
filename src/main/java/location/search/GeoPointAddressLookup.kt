package location.search

import geo.GeoPointBase

/**
 * Shorthand that passes the point's latitude and longitude to reverseGeocode.
 */
fun ReverseGeocoder.lookupAddress(gp: GeoPointBase) = reverseGeocode(gp.latitude, gp.longitude)
