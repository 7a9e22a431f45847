/*
 * Writes routes as a zip whose single doc.kml entry holds the KML from KmlExportWriter. The writer
 * is flushed rather than closed before the entry closes, because closing it would also close the
 * zip stream.
 */
package app.export

import android.content.Context
import model.Route
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes [Route]s as KMZ: the KML document of [KmlExportWriter] zipped as `doc.kml`. */
class KmzExportWriter : ExportWriter<Route>() {

    override fun export(ctx: Context, outFile: File, items: List<Route>, name: String?): File {
        ZipOutputStream(FileOutputStream(outFile)).use { zip ->
            zip.putNextEntry(ZipEntry("doc.kml"))
            val w = OutputStreamWriter(zip, Charsets.UTF_8)
            KmlExportWriter().write(w, items, name ?: outFile.name)
            w.flush()
            zip.closeEntry()
        }
        return outFile
    }
}
