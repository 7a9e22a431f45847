package com.miberen.mapapp.core

import geo.GeoPoint

/** Coordinates as the preferences store them: integer microdegrees. */
class CoordinateUtils {
    companion object {
        fun toDegrees(microDegrees: Int): Double = GeoPoint.microDegreeToDegree(microDegrees)
    }
}
