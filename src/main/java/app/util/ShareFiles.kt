package app.util

import android.content.Context
import android.content.Intent
import java.io.File

/** Hands files of the app to other apps through the share sheet. */
object ShareFiles {

    /** A new file named [name] in the cache directory the FileProvider serves. */
    fun createFile(ctx: Context, name: String): File {
        val dir = File(ctx.cacheDir, "shared").also { it.mkdirs() }
        return File(dir, name)
    }

    /** Sends [file] with an optional recipient address, subject and text. */
    fun send(ctx: Context, file: File, to: String?, subject: String?, text: String?, mimeType: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, FileUris.getUriForFile(ctx, file))
            if (!to.isNullOrEmpty()) putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            if (!subject.isNullOrEmpty()) putExtra(Intent.EXTRA_SUBJECT, subject)
            if (!text.isNullOrEmpty()) putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startChooser(ctx, intent, subject)
    }

    /** Shares [file] under the title [name]; the type comes from the file's extension. */
    fun share(ctx: Context, file: File, text: String?, name: String) {
        val mimeType = MimeTypes.getMimeTypeForPath(file.path) ?: "application/octet-stream"
        send(ctx, file, null, name, text, mimeType)
    }

    private fun startChooser(ctx: Context, intent: Intent, title: String?) {
        val chooser = Intent.createChooser(intent, title)
        if (ctx !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(chooser)
        } catch (e: Exception) {
            Logger.e(e)
        }
    }
}
