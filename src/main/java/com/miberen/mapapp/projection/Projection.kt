package com.miberen.mapapp.projection

import geo.GeoPoint
import geo.TilePoint
import kotlin.math.floor

/**
 * The map projection of a tiled layer: WGS84 degrees to "world pixels" of a zoom level's tile grid
 * (origin top left, x east, y south) and back.
 */
abstract class Projection(val srid: Int) {

    /** Writes the world pixel of [lat]/[lon] at [zoom] into [out] (x at 0, y at 1). */
    abstract fun toPixel(lat: Double, lon: Double, zoom: Int, tileSize: Int, out: DoubleArray): DoubleArray

    /** The position of world pixel [x]/[y] at [zoom]. */
    abstract fun fromPixel(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: GeoPoint): GeoPoint

    /** Ground metres covered by one pixel at [lat] and [zoom]. */
    abstract fun metersPerPixel(lat: Double, zoom: Int, tileSize: Int): Double

    abstract fun copy(): Projection

    /** Number of tiles along each axis of the grid at [zoom]. */
    open fun tilesAt(zoom: Int): Long = 1L shl zoom

    /** The tile holding [lat]/[lon] at [zoom], clamped to the grid. */
    fun latLonToTile(lat: Double, lon: Double, zoom: Int, tileSize: Int, reuse: TilePoint): TilePoint {
        val px = toPixel(lat, lon, zoom, tileSize, DoubleArray(2))
        val max = tilesAt(zoom) - 1
        return reuse.set(
            floor(px[0] / tileSize).toLong().coerceIn(0, max),
            floor(px[1] / tileSize).toLong().coerceIn(0, max)
        )
    }

    override fun equals(other: Any?) = other is Projection && other.javaClass == javaClass && other.srid == srid

    override fun hashCode() = srid

    companion object {
        /** Web Mercator (EPSG:3857), the projection of layers that name none. */
        @JvmStatic
        fun getDefault(): Projection = DefaultProjection()
    }
}
