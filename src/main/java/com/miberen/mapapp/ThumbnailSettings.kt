package com.miberen.mapapp

import android.content.Context

/** Size of the photo thumbnails in lists. */
object ThumbnailSettings {
    private const val SIZE_DP = 48

    /** Thumbnail edge length in pixels for this screen. */
    fun thumbnailSize(ctx: Context): Int = (SIZE_DP * ctx.resources.displayMetrics.density + 0.5f).toInt()
}
