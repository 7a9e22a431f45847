/*
 * Maps degrees to world pixels and back for the spherical Web Mercator tile grid, and leaves the
 * formulas to TileMath. An instance holds nothing but that helper, so copy simply makes a new one.
 */
package com.miberen.mapapp.projection

import com.miberen.mapapp.TileMath
import geo.GeoPoint

/** Spherical Web Mercator (EPSG:3857), the grid of OSM-style z/x/y tiles. */
class DefaultProjection : Projection(3857) {

    private val math = TileMath()

    override fun toPixel(lat: Double, lon: Double, zoom: Int, tileSize: Int, out: DoubleArray): DoubleArray {
        out[0] = math.lonToPixelX(lon, zoom, tileSize)
        // Latitude is clamped to ±MAX_LAT because Mercator y grows without bound towards the
        // poles. Longitude is passed on unclamped.
        out[1] = math.latToMercatorY(lat.coerceIn(-MAX_LAT, MAX_LAT), zoom, tileSize)
        return out
    }

    override fun fromPixel(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: GeoPoint): GeoPoint =
        reuse.set(math.pixelYToLat(y, zoom, tileSize), math.pixelXToLon(x, zoom, tileSize))

    override fun metersPerPixel(lat: Double, zoom: Int, tileSize: Int): Double =
        math.metersPerPixel(lat, zoom, tileSize, 1f)

    override fun copy(): Projection = DefaultProjection()

    companion object {
        const val MAX_LAT = 85.05112878
    }
}
