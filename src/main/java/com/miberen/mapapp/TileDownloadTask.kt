/*
 * Downloads one map tile over HTTP or HTTPS, stores it in the executor's file cache and bitmap
 * cache, and reports the outcome. run calls downloadTile and then notifies the callback through
 * the executor unless the task was cancelled. In every outcome run ends by removing the task from
 * the executor. The body is written to a ".dwn" file next to the cache file and renamed only when
 * BitmapFactory can decode it. When the download fails and the layer's retry policy is NoRetry, an
 * error entry holding the HTTP status is cached instead.
 */
package com.miberen.mapapp

import app.util.ErrorLogger
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Class used by the [TileLoader2]
 *
 * @param tile the description for the tile to download.
 */
class TileDownloadTask(private val executor: TileLoader2, tile: TileDescriptor, private val callback: OverlayListener) : TileTask2(tile) {
    companion object {
    }

    private val sourceName = executor.getAppPackageName()
    /**
     * Kept as a field so run can delete the file when an exception escapes downloadTile.
     */
    private var cacheFile: File? = null

    /**
     * Download the tile.
     *
     * @return 'true' when the tile was successfully downloaded and stored to the cache.
     */
    @Throws(IOException::class)
    private fun downloadTile(y: TileDescriptor): Boolean {
        var result = false
        val url = URL(y.url)

        val urlConnection = url.openConnection() as HttpURLConnection

        // Values are in milliseconds; a timeout surfaces as a SocketTimeoutException that run
        // catches.
        urlConnection.connectTimeout = 5000
        urlConnection.readTimeout = 10000

        y.layer.ensureInitialized()
        // The socket factory has to be set before responseCode opens the connection, and it
        // applies only to HTTPS connections.
        if (y.layer.usesCustomSsl()) {
            if (urlConnection is HttpsURLConnection) {
                configureSsl(urlConnection)
            }
        }

        // Reading responseCode connects and can throw. This happens before the try below, so such
        // failures reach run's catch blocks.
        val httpStatusCode = urlConnection.responseCode

        val file = executor.getCacheFile(y)
        this.cacheFile = file
        // Returning here skips the try and finally, so no error entry is cached.
        if (file == null) return result

        // download into a temporary file first, it replaces the cache file only when it decodes
        val tmpFile = File(file.parentFile, file.name + ".dwn")
        try {
            urlConnection.inputStream.use { iStream ->
                FileOutputStream(tmpFile).use { outputStream -> iStream.copyTo(outputStream, 8192) }
            }
            // Decoding checks that the bytes form an image; on success the bitmap also goes into
            // the memory cache before the rename.
            result = FileInputStream(tmpFile).use { inputStream ->
                val bmp = BitmapFactory.decodeStream(inputStream)
                if (bmp == null) {
                    ErrorLogger.logMessage("Deleted corrupted tile " + tmpFile.absolutePath)
                    false
                } else {
                    executor.cacheBitmap(y, CachedTile(bmp))
                    true
                }
            }

            if (!result) {
                tmpFile.delete()
            } else {
                tmpFile.renameTo(file)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        } finally {
            // A cancelled task removes both files, even after a successful rename.
            if (isCancelled) {
                if (file.exists()) {
                    file.delete()
                }
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
            }

            if (!result && y.layer.retryPolicy == TiledMapLayer.RetryPolicy.NoRetry) {
                // Example: a 404 makes inputStream throw, result stays false, and with NoRetry an
                // Error_Retrieve entry with index 404 is cached.
                val w0 = CachedTile(CachedTile.Status.Error_Retrieve)
                w0.index = httpStatusCode
                executor.cacheBitmap(y, w0)
            }
        }

        return result
    }

    private fun configureSsl(urlConnection: HttpsURLConnection) {
        try {
            urlConnection.sslSocketFactory = executor.sslContext.socketFactory
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Download in the background.
     */
    override fun run() {
        try {
            val tmpTile = tile
            setFinished(true)
            val result = downloadTile(tmpTile)
            if (!isCancelled) {
                // Passes 1 when the tile was stored and 4 otherwise; both go through
                // notifyTileFailed.
                executor.notifyTileFailed(callback, if (result) 1 else 4, tmpTile)
            }
        } catch (e: SocketTimeoutException) {
            ErrorLogger.logException(e)
            if (!isCancelled) executor.notifyTileFailed(callback, 4, tile)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            // The partly written cache file is deleted only for exceptions other than timeouts.
            cacheFile?.let {
                if (it.exists()) it.delete()
            }
            if (!isCancelled) executor.notifyTileFailed(callback, 4, tile)
        } finally {
            // Runs in every outcome, including cancellation and exceptions.
            executor.removeTask(tile)
            setFinished(false)
        }
    }
}
