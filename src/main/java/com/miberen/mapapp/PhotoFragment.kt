/*
 * Loads the photo off the main thread, decoded at a power-of-two sample that keeps its width at
 * least the screen width, then rotated by its EXIF orientation, and writes a JPEG preview into the
 * photo cache. showPhoto keeps the URI in the arguments, so onViewCreated shows the same photo
 * again after re-creation. A finished load is applied only if its URI is still the current one.
 * Tap and long press go to the hosting activity only when it implements Listener.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.PhotoUtils
import java.io.File

/**
 * Shows the photo "photo_uri" upright and screen-sized. A tap hands it to the host [Listener] with a
 * small preview file (for the full-screen viewer to show while loading), a long press asks for another photo.
 */
class PhotoFragment : Fragment() {

    interface Listener {
        fun onPickPhotoRequested()
        fun onPhotoClicked(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?)
    }

    var photoUri: Uri? = null
        private set

    private var previewFile: File? = null
    private lateinit var imageView: ImageView

    /**
     * Null when the activity does not implement Listener; taps then do nothing.
     */
    private val listener get() = activity as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        imageView = ImageView(requireContext()).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            adjustViewBounds = true
            setOnClickListener { listener?.onPhotoClicked(this, photoUri, previewFile) }
            // The long press counts as consumed only when a host listener received it.
            setOnLongClickListener { listener?.onPickPhotoRequested(); listener != null }
        }
        return imageView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.getString("photo_uri")?.let { showPhoto(Uri.parse(it)) }
    }

    /** Replaces the shown photo. */
    fun showPhoto(uri: Uri) {
        photoUri = uri
        arguments = (arguments ?: Bundle()).apply { putString("photo_uri", uri.toString()) }
        // Before the view exists only the URI is stored, and onViewCreated picks it up from the
        // arguments.
        if (view == null) return
        val ctx = requireContext().applicationContext
        val width = resources.displayMetrics.widthPixels
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { load(ctx, uri, width) }
            // Drops a stale result when another showPhoto call replaced the URI while this load
            // ran.
            if (photoUri == uri) {
                previewFile = loaded?.second
                imageView.setImageBitmap(loaded?.first)
            }
        }
    }

    /** Fits the photo into its frame, or fills the frame cropping it. */
    fun setPhotoResult(option: PhotoUtils.PhotoOption) {
        imageView.scaleType =
            if (option == PhotoUtils.PhotoOption.FIT) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
    }

    /**
     * Returns null on any exception, and showPhoto then sets a null bitmap, which clears the
     * image.
     */
    private fun load(ctx: android.content.Context, uri: Uri, width: Int): Pair<Bitmap, File?>? = try {
        val file = PhotoUtils.getFileFromUri(ctx, uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while half the current decoded width still reaches the screen width.
        // For example, with outWidth 4000 and width 1080, sample 1 becomes 2 (4000/2 = 2000 ≥
        // 1080), and then stops because 4000/4 = 1000 < 1080, so the photo is decoded 2000 wide.
        while (bounds.outWidth / (sample * 2) >= width) sample *= 2
        var bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        // Rotation is read from the file's EXIF data; when no file path is found the bitmap stays
        // as decoded.
        val rotation = file?.let { PhotoUtils.getRotation(ExifInterface(it.absolutePath)) } ?: 0f
        if (bmp != null && rotation != 0f) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(rotation) }, true)
        }
        bmp?.let { b ->
            val preview = file?.let { File(PhotoUtils.getPhotoCacheDir(ctx), "preview_${it.nameWithoutExtension}.jpg") }
            preview?.outputStream()?.use { b.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            b to preview
        }
    } catch (e: Exception) {
        Logger.e(e)
        null
    }
}
