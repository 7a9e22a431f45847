package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.util.ErrorLogger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches one tile of a bulk download from its URL into the tile cache below [cacheDir] and tells the
 * [listener] how it went, unless the download was stopped before its turn. A failed attempt is tried again up
 * to [MAX_ATTEMPTS] times.
 */
open class TileLoadTask(
    protected val tile: TileDescriptor,
    protected val cacheDir: File,
    protected val listener: Listener,
) : Runnable {

    interface Listener {
        /** The tile is stored; [bytesRead] is its size, [errorCount] the failed attempts before. */
        fun onTileLoaded(tile: TileDescriptor, bytesRead: Int, errorCount: Int)
        fun onTileFailed(tile: TileDescriptor)

        /** True once the download was stopped: the tiles still queued are then left alone. */
        val isCancelled: Boolean
    }

    override fun run() {
        if (listener.isCancelled) return
        val file = tile.getFile(cacheDir)
        val url = tile.url
        if (file == null || url == null) {
            listener.onTileFailed(tile)
            return
        }
        var errors = 0
        while (errors < MAX_ATTEMPTS) {
            try {
                val bytes = download(url, file)
                if (bytes > 0) {
                    listener.onTileLoaded(tile, bytes, errors)
                    return
                }
            } catch (e: Exception) {
                ErrorLogger.info("tile $tile: ${e.message}")
            }
            errors++
        }
        listener.onTileFailed(tile)
    }

    /** Stores the image at [url] in [file]; returns its size, or 0 if the answer was no image. */
    private fun download(url: String, file: File): Int {
        tile.layer.ensureInitialized()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 10000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return 0
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".dwn")
            val size = conn.inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it, 8192) } }
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(tmp.absolutePath, opts)
            if (size <= 0 || opts.outWidth <= 0 || !tmp.renameTo(file)) {
                tmp.delete()
                return 0
            }
            return size.toInt()
        } finally {
            conn.disconnect()
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
    }
}
