/*
 * Has two paths. printMap snapshots the activity's content view into a bitmap and hands it to
 * PrintManager through BitmapAdapter, which lays out one A4 page (landscape when the bitmap is
 * wider than tall) and draws the bitmap on it scaled to fit and centred. printFile renders the map
 * view itself into a bitmap, writes it as a PNG, and then calls the activity's result handler with
 * request code 323.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Hands the map to the system print dialog, as one page scaled to fit, or renders it into a file to share. */
object PrintLauncher {

    /** Prints what the screen shows now. */
    fun printMap(activity: Activity) {
        val view = activity.window.decorView.findViewById<android.view.View>(android.R.id.content)
        // A view that has not been laid out has no size, and Bitmap.createBitmap rejects zero
        // dimensions, so nothing is printed.
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing the content view copies everything it currently shows, including controls drawn
        // over the map.
        view.draw(Canvas(bitmap))
        printBitmap(activity, activity.getString(R.string.share_default_name), bitmap)
    }

    /**
     * Renders the map into [file] (a PNG), as the map view draws it, and hands it to the activity's
     * result 323, which shares it with the map centre's coordinates.
     */
    fun printFile(activity: MapActivity, file: File) {
        val map = activity.mapView
        if (map.width == 0 || map.height == 0) {
            Toast.makeText(activity, R.string.printNoImage, Toast.LENGTH_SHORT).show()
            return
        }
        val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        map.renderTo(bitmap)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Called only after the PNG has been written and its stream closed, so the handler finds a
        // complete file.
        activity.onActivityResult3(323, Activity.RESULT_OK, null)
    }

    private fun printBitmap(ctx: Context, jobName: String, bitmap: Bitmap) {
        val manager = ctx.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
        // A square bitmap counts as portrait.
        val landscape = bitmap.width > bitmap.height
        val attrs = PrintAttributes.Builder()
            .setMediaSize(if (landscape) PrintAttributes.MediaSize.ISO_A4.asLandscape() else PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        manager.print(jobName, BitmapAdapter(ctx, jobName, bitmap), attrs)
    }

    private class BitmapAdapter(val ctx: Context, val name: String, val bitmap: Bitmap) : PrintDocumentAdapter() {
        private var attributes: PrintAttributes? = null

        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            // Stored before the cancel check, so onWrite always uses the attributes of the latest
            // layout.
            attributes = new
            if (cancel?.isCanceled == true) return callback.onLayoutCancelled()
            val info = PrintDocumentInfo.Builder("$name.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()
            // Reports a change whenever the attributes differ from the previous ones, so the
            // framework asks for a new write.
            callback.onLayoutFinished(info, new != old)
        }

        override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor,
                             cancel: CancellationSignal?, callback: WriteResultCallback) {
            // Without a prior layout there are no attributes to size the page, so the write fails.
            val doc = PrintedPdfDocument(ctx, attributes ?: return callback.onWriteFailed(null))
            try {
                val page = doc.startPage(0)
                val content = page.info.contentRect
                // The smaller ratio keeps the whole bitmap on the page. For example, a content
                // area of 500x700 and a bitmap of 1000x800 give min(0.5, 0.875) = 0.5, an image of
                // 500x400. It is then moved by (0, 150) past the content's left and top to centre
                // it.
                val scale = minOf(content.width().toFloat() / bitmap.width, content.height().toFloat() / bitmap.height)
                val matrix = Matrix().apply {
                    postScale(scale, scale)
                    postTranslate(content.left + (content.width() - bitmap.width * scale) / 2,
                        content.top + (content.height() - bitmap.height * scale) / 2)
                }
                page.canvas.drawBitmap(bitmap, matrix, null)
                doc.finishPage(page)
                FileOutputStream(destination.fileDescriptor).use { doc.writeTo(it) }
                // Reports all pages because the document only ever has one page.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: IOException) {
                callback.onWriteFailed(e.message)
            } finally {
                // Closes the document after both success and failure.
                doc.close()
            }
        }
    }
}
