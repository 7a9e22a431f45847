package app.export

import android.content.Context
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads a KMZ file: the first `.kml` entry of the zip is read like a KML file.
 */
class KmzImporter : KmlImporter() {

    override fun read(ctx: Context, input: InputStream, collector: TrackCollector) {
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: throw FileNotFoundException("No KML document in KMZ")
            if (!entry.isDirectory && entry.name.endsWith(".kml", ignoreCase = true)) {
                super.read(ctx, zip, collector)
                return
            }
        }
    }
}
