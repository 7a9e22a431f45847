package app.util

import com.miberen.mapapp.projection.Projection
import geo.BoundingBox
import util.TileIterator

/**
 * Counts the tiles of a planned area download, in the grid of the layer's projection (Web Mercator until
 * [setProjection]). A count that is no longer wanted can be ended with [setCancelled].
 */
class BulkDownloader {

    private var projection: Projection? = null

    @Volatile
    private var cancelled = false

    fun setProjection(projection: Projection) {
        this.projection = projection.copy()
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    /** Tiles of 256 px covering [bbox] from [minZoom] to [maxZoom]; 0 once cancelled. */
    fun countTiles(bbox: BoundingBox, minZoom: Int, maxZoom: Int): Long {
        val iterator = TileIterator(TileIterator.Mode.LINEAR, projection?.copy())
        var count = 0L
        for (z in minZoom..maxZoom) {
            if (cancelled) return 0L
            count += iterator.countTiles(bbox, z, z, 256)
        }
        return count
    }
}
