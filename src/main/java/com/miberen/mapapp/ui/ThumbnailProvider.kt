package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.routes.WaypointDatabase
import app.util.BitmapCache
import app.util.ErrorLogger
import com.miberen.mapapp.ThumbnailCreator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Waypoint
import java.io.File

/**
 * Loads the thumbnail of a waypoint's first photo into an image view, decoding off the main
 * thread and keeping the thumbnails in a memory cache.
 */
class ThumbnailProvider(ctx: Context, private val listener: Listener?) {

    fun interface Listener {
        fun onThumbReady(itemId: Long, bmp: Bitmap)
    }

    private val appContext = ctx.applicationContext
    private val size = (ctx.resources.displayMetrics.density * 64).toInt()
    private var job: Job? = null

    /**
     * Shows the photo thumbnail of [wp] in [iv] (now when cached, else when decoded).
     * @return false when the waypoint has no photo.
     */
    fun loadInto(wp: Waypoint, iv: ImageView): Boolean {
        cancel()
        val photo = WaypointDatabase.getInstance(appContext).getPhotos(wp.id).firstOrNull() ?: return false
        val key = "thumb:" + photo.path
        cache.getBitmap(key)?.let {
            iv.setImageBitmap(it)
            return true
        }
        job = CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.IO) { decode(File(photo.path)) } ?: return@launch
            cache.put(key, bmp)
            iv.setImageBitmap(bmp)
            listener?.onThumbReady(wp.id, bmp)
        }
        return true
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    private fun decode(f: File): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
        BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?.let { ThumbnailCreator.create(it, size, ThumbnailCreator.Shape.Rectangular) }
    } catch (e: Exception) {
        ErrorLogger.log(e)
        null
    }

    private companion object {
        val cache = BitmapCache(4 * 1024 * 1024)
    }
}
