/*
 * Reverse-geocodes a point by passing its latitude and longitude to a ReverseGeocoder, available
 * as an extension or a plain call.
 */
package location.search

import geo.GeoPoint3 as GeoPointBase

fun ReverseGeocoder.lookupAddress(gp: GeoPointBase) = reverseGeocode(gp.latitude, gp.longitude)

object GeoPointAddressLookup {
    fun lookupAddress(geocoder: ReverseGeocoder, gp: GeoPointBase) = geocoder.lookupAddress(gp)
}
