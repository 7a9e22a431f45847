package util

import android.location.Location
import geo.GeoPoint

fun Location.toGeoPoint(): GeoPoint = GeoPoint(latitude, longitude, if (hasAltitude()) altitude.toFloat() else 0f)
