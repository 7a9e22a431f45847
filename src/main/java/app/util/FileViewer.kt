package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.io.File

/** Opens the app's files (exports, photos) in another app. */
object FileViewer {

    /** Where exports are written; a folder the FileProvider serves. */
    fun getExportDir(ctx: Context): File = File(ctx.cacheDir, "shared").also { it.mkdirs() }

    fun uriFor(ctx: Context, file: File): Uri = FileUris.getUriForFile(ctx, file)

    /** Shows [uri] in an app that handles [mimeType] (taken from the URI when null). */
    fun openFile(ctx: Context, uri: Uri, mimeType: String? = null) {
        val type = mimeType ?: MimeTypes.getMimeType(ctx, uri) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, type)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, e.userMessage(), Toast.LENGTH_LONG).show()
            ErrorLogger.log(e)
        }
    }

    /**
     * Offers [file] to other apps: viewing where an app takes its type, else the share sheet,
     * titled [description].
     */
    fun openFile(ctx: Context, file: File, mimeType: String?, description: String) {
        val uri = uriFor(ctx, file)
        val type = mimeType ?: MimeTypes.getMimeTypeForPath(file.path) ?: "application/octet-stream"
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
        if (view.resolveActivity(ctx.packageManager) != null) openFile(ctx, uri, type)
        else ShareFiles.share(ctx, file, null, description)
    }
}
