package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.widget.ImageView
import app.util.BitmapCache
import app.util.ErrorLogger
import app.util.StorageUtils
import cachemap.CacheMapType
import cachemap.TileSizeEstimator
import geo.GeoPoint
import geo.TilePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.Collections

/**
 * Makes the thumbnails of the cached-maps list: a map area from the cached tiles around its centre, or
 * the line of a route. A thumbnail is kept in memory and as a `thumb_map_*` file; one that is not there
 * yet is made in the background, and [onReady] then gets whether it worked and the list position.
 */
class MapThumbnailGenerator(ctx: Context, private val onReady: (success: Boolean, position: Int) -> Unit) {

    private val appContext = ctx.applicationContext
    private val memory = BitmapCache(4 * 1024 * 1024)
    private val working = Collections.synchronizedSet(HashSet<String>())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The thumbnail of [layer] around [center] at [zoom], or null while it is being made. */
    fun getBBoxThumbnail(
        ctx: Context, layer: TiledMapLayer, center: GeoPoint, zoom: Int, imageView: ImageView, position: Int,
        shape: ThumbnailCreator.Shape, size: Int,
    ): Bitmap? {
        val key = "thumb_map_${layer.timestamp}_${zoom}_${"%.5f".format(java.util.Locale.ROOT, center.latitude)}_" +
            "%.5f".format(java.util.Locale.ROOT, center.longitude)
        return lookup(key, position) { renderArea(layer, center, zoom, size)?.let { ThumbnailCreator.create(it, size, shape) } }
    }

    /** The thumbnail (stored under [key]) of route [routeId], or null while it is being made. */
    fun getRouteThumbnail(
        ctx: Context, key: String, routeId: Long, imageView: ImageView, position: Int,
        shape: ThumbnailCreator.Shape, size: Int,
    ): Bitmap? = lookup("thumb_map_$key", position) { renderRoute(routeId, size)?.let { ThumbnailCreator.create(it, size, shape) } }

    private fun lookup(key: String, position: Int, make: () -> Bitmap?): Bitmap? {
        memory.get(key)?.let { return it }
        if (!working.add(key)) return null
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                try {
                    val file = File(StorageUtils.getThumbnailDir(appContext), "$key.png")
                    BitmapFactory.decodeFile(file.absolutePath) ?: make()?.also { b ->
                        FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                    null
                }
            }
            bmp?.let { memory.put(key, it) }
            working.remove(key)
            onReady(bmp != null, position)
        }
        return null
    }

    /** Draws the cached tiles around [center]; null if none is cached. */
    private fun renderArea(layer: TiledMapLayer, center: GeoPoint, zoom: Int, size: Int): Bitmap? {
        val projection = layer.projection ?: com.miberen.mapapp.projection.DefaultProjection()
        val tileSize = layer.tileSizePx
        val px = projection.toPixel(center.latitude, center.longitude, zoom, tileSize, DoubleArray(2))
        val root = MapAppUtils.getCacheRootDir(appContext)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.LTGRAY)
        val left = px[0] - size / 2.0
        val top = px[1] - size / 2.0
        val first = TilePoint((left / tileSize).toLong(), (top / tileSize).toLong())
        var found = false
        for (tx in first.x..((left + size) / tileSize).toLong()) {
            for (ty in first.y..((top + size) / tileSize).toLong()) {
                val path = layer.getTileCachePath(tx, ty, zoom) ?: continue
                val tile = BitmapFactory.decodeFile(File(root, path).absolutePath) ?: continue
                canvas.drawBitmap(tile, (tx * tileSize - left).toFloat(), (ty * tileSize - top).toFloat(), null)
                found = true
            }
        }
        return if (found) out else null
    }

    /** Draws the line of route [routeId] scaled into the square. */
    private fun renderRoute(routeId: Long, size: Int): Bitmap? {
        val points = TileSizeEstimator.loadPoints(appContext, CacheMapType.Route, routeId) ?: return null
        val box = geo.BoundingBox.fromPoints(points)
        val span = maxOf(box.latSpan, box.lonSpan, 1e-6)
        val margin = size * 0.1f
        val scale = (size - 2 * margin) / span
        val path = Path()
        points.forEachIndexed { i, p ->
            val x = (margin + (p.longitude - box.west) * scale).toFloat()
            val y = (margin + (box.north - p.latitude) * scale).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(0xFFF1EFE9.toInt())
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = size / 30f; color = 0xFFD32F2F.toInt()
        })
        return out
    }
}
