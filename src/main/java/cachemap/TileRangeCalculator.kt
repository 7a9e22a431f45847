package cachemap

import com.miberen.mapapp.projection.DefaultProjection
import com.miberen.mapapp.projection.Projection
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3
import geo.TilePoint
import kotlin.math.cos
import kotlin.math.max

/**
 * The tiles along a path: every tile within the given radius (in km) of the line through [points].
 */
class TileRangeCalculator(
    private val points: List<GeoPoint3>,
    val tileSize: Int = 256,
    val projection: Projection = DefaultProjection(),
) {

    /** A tile of the corridor. */
    data class Tile(val x: Long, val y: Long, val zoom: Int)

    /** The box around all points. */
    val boundingBox: BoundingBox = BoundingBox.fromPoints(points)

    fun getStartPos(): GeoPoint? = points.firstOrNull()?.let { GeoPoint(it) }

    /** The tiles of zoom [z] within [radiusKm] of the path, each once. */
    fun getTiles(z: Int, radiusKm: Int): Set<Tile> {
        val tiles = LinkedHashSet<Tile>()
        val radius = max(0, radiusKm).toDouble()
        val dLat = radius / KM_PER_DEGREE
        // samples closer than half a tile (and than the radius) leave no tile out
        val tileKm = 40075.0 / (1L shl z) / 2.0
        val step = max(0.001, minOf(tileKm, if (radius > 0) radius else tileKm)) / KM_PER_DEGREE
        val nw = TilePoint()
        val se = TilePoint()
        fun addAround(lat: Double, lon: Double) {
            val dLon = dLat / max(0.01, cos(Math.toRadians(lat)))
            projection.latLonToTile(lat + dLat, lon - dLon, z, tileSize, nw)
            projection.latLonToTile(lat - dLat, lon + dLon, z, tileSize, se)
            for (x in minOf(nw.x, se.x)..max(nw.x, se.x)) {
                for (y in minOf(nw.y, se.y)..max(nw.y, se.y)) tiles.add(Tile(x, y, z))
            }
        }
        if (points.size == 1) addAround(points[0].latitude, points[0].longitude)
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val span = max(Math.abs(b.latitude - a.latitude), Math.abs(b.longitude - a.longitude))
            val n = max(1, Math.ceil(span / step).toInt())
            for (k in 0..n) {
                val f = k.toDouble() / n
                addAround(a.latitude + (b.latitude - a.latitude) * f, a.longitude + (b.longitude - a.longitude) * f)
            }
        }
        return tiles
    }

    /** The number of tiles from [minZoom] to [maxZoom]. */
    fun countTiles(minZoom: Int, maxZoom: Int, radiusKm: Int): Long =
        (minZoom..maxZoom).sumOf { getTiles(it, radiusKm).size.toLong() }

    fun getTileCount(minZoom: Int, maxZoom: Int, radiusKm: Int): Long = countTiles(minZoom, maxZoom, radiusKm)

    private companion object {
        const val KM_PER_DEGREE = 111.32
    }
}
