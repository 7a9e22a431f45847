package com.miberen.mapapp

import app.util.FileUtils
import app.util.MathUtil
import android.content.Context
import java.io.File
import kotlin.math.pow

class TileDescriptor(
    val layer: TiledMapLayer,
    val x: Long,
    val y: Long,
    val zoom: Int
) {

    // tile indices wrapped into the range of the zoom level
    private val scaledX = MathUtil.wrapIndex(x, 2.0.pow(zoom).toInt())
    private val scaledY = MathUtil.wrapIndex(y, 2.0.pow(zoom).toInt())

    val tileX: Long get() = scaledX
    val tileY: Long get() = scaledY

    val cacheKey: String? = layer.getCachedTileKey(scaledX, scaledY, zoom)

    val cachePath: String? = layer.getTileCachePath(scaledX, scaledY, zoom)

    /** Identifies the tile in the memory cache and among the loader's pending tasks. */
    val key: String get() = cacheKey ?: "${layer.cacheName}$zoom/$scaledX/$scaledY"

    val url: String? get() = tileUrl

    private var tiledOverlay: Boolean = layer.isTiledOverlay

    /**
     * Returns true if there is no cache path or the existing cache file is not valid for the layer.
     */
    fun needsUpdate(ctx: Context, fRoot: File): Boolean {
        if (cachePath == null) return true
        // A missing file returns false, so only existing files are checked for validity.
        val file = findExistingFile(fRoot) ?: return false
        return file.exists() && !layer.isValidCacheFile(ctx, file)
    }

    fun findExistingFile(fRoot: File): File? {
        val file = getCacheFile(fRoot)
        return if (file?.exists() == true) file else null
    }

    private var cachedFile: File? = null

    /**
     * The first fRoot passed decides the file. Later calls return the same File whatever root they
     * pass.
     */
    fun getCacheFile(fRoot: File): File? {
        val g = cachePath ?: return null
        if (cachedFile == null) {
            cachedFile = FileUtils.getOrCreateFile(fRoot, g, true)
        }
        return cachedFile
    }

    /** The tile's file below [root], or null if the layer has no cache path for it. */
    fun getFile(root: File): File? = cachePath?.let { File(root, it) }

    private var cachedUrl: String? = null

    val tileUrl: String?
        get() {
            // Zoomable layers never get a URL. A null result from getTileUrl is queried again on
            // each access.
            if (layer.isZoomable) return null
            if (cachedUrl == null) {
                cachedUrl = layer.getTileUrl(scaledX, scaledY, zoom)?.takeIf { it.isNotEmpty() }
            }
            return cachedUrl
        }

    override fun toString(): String {
        // Shows the raw x and y, not the wrapped values used for cache and URL.
        return "$x / $y / $zoom"
    }
}
