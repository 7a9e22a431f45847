package app.export

import android.content.Context
import java.io.File

/**
 * Writes a list of items of one kind to a file. A writer overrides [export] (typed items) or
 * [exportToFile] (items of any kind); each falls back on the other.
 */
abstract class ExportWriter<T> {

    open fun export(ctx: Context, outFile: File, items: List<T>, name: String? = null): File =
        exportToFile(ctx, outFile, items, name)

    @Suppress("UNCHECKED_CAST")
    open fun exportToFile(ctx: Context, outFile: File, items: List<*>, comment: String?): File =
        export(ctx, outFile, items as List<T>, comment)
}
