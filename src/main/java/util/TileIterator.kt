package util

import com.miberen.mapapp.projection.DefaultProjection
import com.miberen.mapapp.projection.Projection
import geo.BoundingBox
import geo.TilePoint
import kotlin.math.abs
import kotlin.math.max

/**
 * Walks the tiles that cover a box, zoom level by zoom level.
 */
class TileIterator(private val mode: Mode, projection: Projection?) {

    enum class Mode {
        /** Row by row from the north-west corner. */
        LINEAR,
        /** In square rings from the centre tile outwards, so the middle of the area comes first. */
        RADIAL
    }

    interface Callback {
        fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long)
        fun onTile(tx: Long, ty: Long, z: Int)
        /** Called once after the last zoom level, also when the walk was cancelled. */
        fun onFinished()
        fun isCancelled(): Boolean
    }

    private val projection: Projection = projection ?: DefaultProjection()

    /** Tile size in pixels; [countTiles] sets it for the following walks. */
    private var tileSize = 256

    private fun range(bbox: BoundingBox, z: Int): LongArray {
        val nw = projection.latLonToTile(bbox.north, bbox.west, z, tileSize, TilePoint())
        val se = projection.latLonToTile(bbox.south, bbox.east, z, tileSize, TilePoint())
        return longArrayOf(minOf(nw.x, se.x), max(nw.x, se.x), minOf(nw.y, se.y), max(nw.y, se.y))
    }

    /** The number of tiles covering [bbox] from [minZoom] to [maxZoom]. */
    fun countTiles(bbox: BoundingBox, minZoom: Int, maxZoom: Int, tileSize: Int): Long {
        if (tileSize > 0) this.tileSize = tileSize
        var count = 0L
        for (z in minZoom..maxZoom) {
            val r = range(bbox, z)
            count += (r[1] - r[0] + 1) * (r[3] - r[2] + 1)
        }
        return count
    }

    /** Whether the tiles covering [a] and those covering [b] at zoom [z] have one in common. */
    fun rangesMeet(a: BoundingBox, b: BoundingBox, z: Int, tileSize: Int): Boolean {
        if (tileSize > 0) this.tileSize = tileSize
        val r = range(a, z)
        val o = range(b, z)
        return r[0] <= o[1] && o[0] <= r[1] && r[2] <= o[3] && o[2] <= r[3]
    }

    fun iterate(bbox: BoundingBox, minZoom: Int, maxZoom: Int, callback: Callback) {
        try {
            for (z in minZoom..maxZoom) {
                if (callback.isCancelled()) break
                val (minX, maxX, minY, maxY) = range(bbox, z).toList()
                callback.onZoomBounds(z, minX, maxX, minY, maxY)
                if (mode == Mode.LINEAR) {
                    loop@ for (y in minY..maxY) for (x in minX..maxX) {
                        if (callback.isCancelled()) break@loop
                        callback.onTile(x, y, z)
                    }
                } else {
                    walkRings(minX, maxX, minY, maxY, z, callback)
                }
            }
        } finally {
            callback.onFinished()
        }
    }

    private fun walkRings(minX: Long, maxX: Long, minY: Long, maxY: Long, z: Int, callback: Callback) {
        val cx = (minX + maxX) / 2
        val cy = (minY + maxY) / 2
        val rings = max(max(cx - minX, maxX - cx), max(cy - minY, maxY - cy))
        for (r in 0..rings) {
            for (y in cy - r..cy + r) {
                if (y < minY || y > maxY) continue
                val edge = abs(y - cy) == r
                var x = cx - r
                while (x <= cx + r) {
                    if (x in minX..maxX) {
                        if (callback.isCancelled()) return
                        callback.onTile(x, y, z)
                    }
                    // inside rows only have the two side cells on this ring
                    x = if (edge || x == cx + r || r == 0L) x + 1 else cx + r
                }
            }
        }
    }
}
