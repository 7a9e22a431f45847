/*
 * Deletes a cached map's tile files and then its database row, as a DownloadTask that reports
 * progress to the service. run walks every tile of the map's box and zoom range with TileIterator.
 * It turns each tile back into a geo box in the layer's projection and deletes the file unless
 * another listed download covers that zoom and overlaps the box. The row is deleted only if the
 * task was not cancelled.
 */
package tasks

import android.app.Activity
import android.content.Context
import app.routes.CacheMapDatabase
import cachemap.DownloadTask
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.projection.DefaultProjection
import geo.BoundingBox
import util.TileIterator
import java.io.File

/**
 * Deletes the cached map [info]: the tiles of its area and zoom range, except those that the downloads
 * [intersectingIDs] also cover, then its row.
 */
class DeleteCachedTilesTask(
    activity: Activity,
    private val info: CacheMapDatabase.CMI,
    private val intersectingIDs: LongArray?,
) : DownloadTask(activity, "com.miberen.mapapp.lrt.DeleteBulkdownloadTask") {

    override fun getDisplayName(ctx: Context): String = ctx.getString(R.string.delete_cached_map, info.name ?: "")

    override fun run() {
        // setRunning(true) here and setRunning(false) at the end wrap all the work.
        setRunning(true)
        val db = CacheMapDatabase.getInstance(context)
        val layer = db.getLayer(context, info)
        val bbox = info.bbox
        // Without a layer or a box, no tile is deleted, but the row is still removed.
        if (layer != null && bbox != null) {
            val root = MapAppUtils.getCacheRootDir(context)
            // Other downloads that still have a row and a box; their tiles must stay.
            val keep = intersectingIDs?.toList().orEmpty().mapNotNull { db.getInfo(it) }.filter { it.bbox != null }
            val iterator = TileIterator(TileIterator.Mode.LINEAR, layer.projection?.copy())
            // Total for the progress bar, counted over the same box and zoom range as the walk.
            val total = iterator.countTiles(bbox, info.minZoom, info.maxZoom, layer.tileSizePx)
            service.setMaxProgress(this, total)
            var done = 0L
            val reuse = BoundingBox()
            // as the tile walk, a layer without its own projection is in the default one
            val projection = layer.projection ?: DefaultProjection()
            iterator.iterate(bbox, info.minZoom, info.maxZoom, object : TileIterator.Callback {
                override fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}

                override fun onTile(tx: Long, ty: Long, z: Int) {
                    // done counts every visited tile, whether it is deleted or kept.
                    done++
                    val tileBox = tileBounds(projection, tx, ty, z, layer.tileSizePx, reuse)
                    // A tile is shared when another download covers zoom z and its box overlaps
                    // the tile; e.g. a download of zooms 12 to 14 keeps an overlapping zoom-13
                    // tile.
                    val shared = keep.any { other ->
                        z in other.minZoom..other.maxZoom && other.bbox!!.intersects(tileBox)
                    }
                    // Cache paths are relative to the root; a null path deletes nothing.
                    if (!shared) layer.getTileCachePath(tx, ty, z)?.let { File(root, it).delete() }
                    // Progress is sent every 200 tiles, e.g. at 200, 400 and 600.
                    if (done % 200 == 0L) service.updateProgress(this@DeleteCachedTilesTask, done, null)
                }

                override fun onFinished() {}

                override fun isCancelled(): Boolean = this@DeleteCachedTilesTask.isCancelled
            })
        }
        // A cancelled run keeps the row, even though some of its tiles may already be gone.
        if (!isCancelled) db.delete(info.id)
        setRunning(false)
        service.onTaskFinished(this, if (isCancelled) AppResourceIdsE.cancelled else AppResourceIdsE.finished, !isCancelled)
    }

    private fun tileBounds(p: com.miberen.mapapp.projection.Projection, x: Long, y: Long, z: Int, size: Int, reuse: BoundingBox): BoundingBox {
        // Pixel corners of the tile: with size 256 and x 3, the tile spans pixels 768 to 1024.
        val nw = p.fromPixel(x * size.toDouble(), y * size.toDouble(), z, size, geo.GeoPoint())
        val se = p.fromPixel((x + 1) * size.toDouble(), (y + 1) * size.toDouble(), z, size, geo.GeoPoint())
        // reuse is one box shared by all tiles, so each result is valid only until the next tile.
        return reuse.set(nw.latitude, se.longitude, se.latitude, nw.longitude)
    }
}
