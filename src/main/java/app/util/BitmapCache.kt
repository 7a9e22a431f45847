package app.util

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache(size: Int) : LruCache<String, Bitmap>(size) {

    constructor(ctx: Context) : this(computeSize(ctx))

    companion object CacheSizing {

        // E.g. a 1080 x 1920 display gives 1080*1920*3*4 = 24,883,200 bytes.
        private fun computeSize(context: Context) : Int {
            val displayMetrics = context.resources.displayMetrics
            // room for three full-screen bitmaps at 4 bytes per pixel
            return (displayMetrics.widthPixels * displayMetrics.heightPixels * 3) * 4
        }
    }

    // the cache size is given in bytes, so each entry counts with its byte size
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount

    /**
     * Returns null on a miss; a hit also marks the entry as most recently used.
     */
    fun getBitmap(url: String): Bitmap? = get(url)
}
