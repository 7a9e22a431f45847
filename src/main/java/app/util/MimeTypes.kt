package app.util

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

object MimeTypes {
    /** The MIME type for the file extension of [path], or null when the extension is unknown. */
    fun getMimeTypeForPath(path: String): String? {
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /** The type the content provider reports for [uri], else the one of its path's extension. */
    fun getMimeType(ctx: Context, uri: Uri): String? =
        ctx.contentResolver.getType(uri) ?: uri.path?.let { getMimeTypeForPath(it) }
}
