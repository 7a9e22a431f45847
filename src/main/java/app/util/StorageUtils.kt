package app.util

import android.content.Context
import java.io.File

object StorageUtils {
    /** The directory for map thumbnails; created when missing. */
    fun getThumbnailDir(ctx: Context): File = File(ctx.cacheDir, "thumbnails").also { it.mkdirs() }
}
