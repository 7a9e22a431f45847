package app.export

import android.content.Context
import java.io.InputStream

/** Reads a KML stream into a [KmlDocument]. */
interface KmlReader {
    fun read(ctx: Context, doc: KmlDocument, input: InputStream, options: ImportOptions?)
}
