package com.miberen.mapapp

import android.graphics.Bitmap

/**
 * A cached tile.
 */
data class CachedTile(val status: Status, val bitmap: Bitmap? = null) {

    /**
     * Index of this tile, -1 if not set.
     */
    var index = -1

    /**
     * Every status except Ok marks a tile that could not be obtained.
     */
    enum class Status {
        Ok,
        Error_Retrieve,
        Error_LoadBitmap,
        Error_LoadFromCache
    }

    /**
     * Convenience constructor.
     *
     * @param bmp the Bitmap
     */
    constructor(bmp: Bitmap) : this(Status.Ok, bmp)

    /**
     * The call does nothing without a bitmap, and calling it twice is harmless because an already
     * recycled bitmap is skipped.
     */
    fun recycle() {
        bitmap?.apply {
            if (!isRecycled) recycle()
        }
    }
}
