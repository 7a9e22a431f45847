package util

import android.content.Context
import java.io.File

/** Where the app puts the files it writes for the user. */
object FileLocations {

    /** The folder exports go to: "export" in the app's shared storage, created if missing. */
    fun getExportFile(ctx: Context): File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "export").also { it.mkdirs() }
}
