package app.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** content:// URIs for the app's own files, served by the FileProvider declared in the manifest. */
object FileUris {
    fun authority(ctx: Context) = "${ctx.packageName}.fileprovider"

    fun getUriForFile(ctx: Context, file: File): Uri = FileProvider.getUriForFile(ctx, authority(ctx), file)
}
