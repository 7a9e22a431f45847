package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import app.util.ErrorLogger
import app.util.StorageUtils
import com.miberen.mapapp.ThumbnailCreator
import java.io.File

/** Makes round list thumbnails of photos and keeps them as PNG files in the thumbnail folder. */
object ThumbnailWriter {

    /**
     * The thumbnail of [photo], [size] pixels square: read from the folder when it is newer than the
     * photo, else made from the photo (turned upright by its EXIF) and written as [prefix] + name.
     * Null when the photo cannot be decoded.
     */
    fun createThumbnail(ctx: Context, photo: File, prefix: String, size: Int): Bitmap? {
        val thumbFile = File(StorageUtils.getThumbnailDir(ctx), "$prefix${photo.nameWithoutExtension}_$size.png")
        if (thumbFile.exists() && thumbFile.lastModified() >= photo.lastModified()) {
            BitmapFactory.decodeFile(thumbFile.absolutePath)?.let { return it }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
        var bmp = BitmapFactory.decodeFile(photo.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val rotation = try {
            PhotoUtils.getRotation(ExifInterface(photo.absolutePath))
        } catch (e: Exception) {
            0f
        }
        if (rotation != 0f) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(rotation) }, true)
        }
        val thumb = ThumbnailCreator.create(bmp, size, ThumbnailCreator.Shape.Circular)
        try {
            thumbFile.outputStream().use { thumb.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        return thumb
    }
}
