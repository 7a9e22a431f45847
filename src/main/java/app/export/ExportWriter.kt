package app.export

import android.content.Context
import java.io.File

/**
 * Writes items of one kind (waypoints, tracks, routes) to a file. A writer overrides [export] for its
 * item type, or [exportToFile] when it takes items of any kind.
 */
abstract class ExportWriter<T> {
    /** Writes [items] to [outFile] under the document name [name] and returns the file written. */
    open fun export(ctx: Context, outFile: File, items: List<T>, name: String? = null): File =
        exportToFile(ctx, outFile, items, name)

    open fun exportToFile(ctx: Context, outFile: File, items: List<*>, comment: String?): File =
        throw UnsupportedOperationException("${javaClass.simpleName} has no file export")
}
