package com.miberen.mapapp

import geo.GeoPoint3

/** Orders points by their distance (in degrees) to a reference position, nearest first. */
class PointComparator : Comparator<GeoPoint3> {

    private var refX = 0.0
    private var refY = 0.0

    fun setReferenceX(lon: Double) {
        refX = lon
    }

    fun setReferenceY(lat: Double) {
        refY = lat
    }

    private fun dist2(p: GeoPoint3): Double {
        val dx = p.longitude - refX
        val dy = p.latitude - refY
        return dx * dx + dy * dy
    }

    override fun compare(a: GeoPoint3, b: GeoPoint3): Int = dist2(a).compareTo(dist2(b))
}
