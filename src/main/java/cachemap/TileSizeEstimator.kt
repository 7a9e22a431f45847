package cachemap

import android.content.Context
import app.routes.AppDatabase
import app.routes.RouteStore
import com.miberen.mapapp.TiledMapLayer
import geo.GeoPoint3

/**
 * Decides which tiles a bulk download fetches and how much room they take on disk.
 */
class TileSizeEstimator {

    /** The room a file of [bytes] takes on a file system with blocks of [blockSize] bytes. */
    fun sizeOnDisk(blockSize: Long, bytes: Long): Long {
        if (blockSize <= 0L || bytes <= 0L) return maxOf(0L, bytes)
        return ((bytes + blockSize - 1) / blockSize) * blockSize
    }

    /** True if the layer has a tile at x/y/z worth storing: inside its zoom range and with a cache path. */
    fun shouldCache(layer: TiledMapLayer, x: Long, y: Long, z: Int): Boolean {
        if (z < layer.minZoomLevel || (layer.maxZoomLevel > 0 && z > layer.maxZoomLevel)) return false
        val max = 1L shl z
        return x in 0 until max && y in 0 until max && layer.getTileCachePath(x, y, z) != null
    }

    companion object {

        /** The points of the track or route [id], or null if it has none. */
        fun loadPoints(ctx: Context, type: CacheMapType, id: Long): List<GeoPoint3>? = when (type) {
            CacheMapType.Track -> AppDatabase.getInstance(ctx).getTrackPoints(id)
            CacheMapType.Route -> RouteStore.getInstance(ctx).let { it.getContour(id) ?: it.getRoutePoints(id) }
            else -> null
        }?.takeIf { it.isNotEmpty() }

        fun getTilePoints(ctx: Context, type: CacheMapType, id: Long): List<GeoPoint3>? = loadPoints(ctx, type, id)
    }
}
