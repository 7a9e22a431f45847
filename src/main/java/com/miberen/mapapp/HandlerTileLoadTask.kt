package com.miberen.mapapp

import app.util.ErrorLogger
import java.io.File

/**
 * A [TileLoadTask] for layers whose tiles are made by the layer's own [TileDownloadHandler] (e.g. rendered
 * from a map file) instead of fetched from a URL.
 */
class HandlerTileLoadTask(
    tile: TileDescriptor,
    cacheDir: File,
    private val handler: TileDownloadHandler,
    listener: Listener,
) : TileLoadTask(tile, cacheDir, listener) {

    override fun run() {
        if (listener.isCancelled) return
        val file = tile.getFile(cacheDir)
        val ok = file != null && try {
            file.parentFile?.mkdirs()
            handler.shouldDownload(tile.x, tile.y, tile.zoom, file) && file.exists()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            false
        }
        if (ok) listener.onTileLoaded(tile, file!!.length().toInt(), 0) else listener.onTileFailed(tile)
    }
}
