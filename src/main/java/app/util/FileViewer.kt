package app.util

import android.app.Activity
import com.miberen.mapapp.ExportFileUtils
import java.io.File

/** Exported files handed to other apps: written into a cache folder the file provider shares. */
object FileViewer {

    fun getExportDir(act: Activity): File = File(act.cacheDir, "exports").apply { mkdirs() }

    /** Offers [file] to the apps that take its type ([mimeType], else guessed from the name), titled [description]. */
    fun openFile(act: Activity, file: File, mimeType: String?, description: String) {
        val uri = FileUris.getUriForFile(act, file)
        ExportFileUtils.shareFileWithText(
            act, uri, description, description, null, mimeType ?: MimeTypes.getMimeTypeForPath(file.path) ?: "*/*"
        )
    }
}
