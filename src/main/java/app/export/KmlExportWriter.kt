/*
 * Writes routes as a KML document: namespaces, the document name and the shared track style, then
 * one placemark per route. Each placemark holds the name, an optional description and one
 * tessellated LineString. export opens the file and hands it to write; KmzExportWriter calls write
 * with its own zip-backed writer.
 */
package app.export

import android.content.Context
import app.util.RouteMetrics
import app.util.XmlTags
import model.Route
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.Writer

/**
 * Writes [Route]s to KML: one `<Placemark>` per route with a `<LineString>` of its contour, or of its
 * defining points when it has no contour, styled as `#track`.
 */
class KmlExportWriter : ExportWriter<Route>() {

    override fun export(ctx: Context, outFile: File, items: List<Route>, name: String?): File {
        // The document name falls back to the file name. use closes the buffered writer, which
        // flushes it, before the file is returned.
        BufferedWriter(FileWriter(outFile)).use { write(it, items, name ?: outFile.name) }
        return outFile
    }

    /** Writes the whole KML document for [items] to [w]. */
    fun write(w: Writer, items: List<Route>, name: String) {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        w.write(XmlTags.openTagAttrs("kml", KmlSupport.namespaceKeys(), KmlSupport.namespaceValues()))
        w.write(XmlTags.openTag("Document"))
        w.write(XmlTags.element("name", XmlTags.escape(name)))
        w.write(KmlSupport.trackStyle())
        for (route in items) {
            val info = route.info
            w.write(XmlTags.openTag("Placemark"))
            w.write(XmlTags.element("name", XmlTags.escape(info.name)))
            info.desc?.takeIf { it.isNotBlank() }?.let { w.write(XmlTags.element("description", XmlTags.escape(it))) }
            w.write(XmlTags.element("styleUrl", "#track"))
            w.write(XmlTags.openTag("LineString"))
            w.write(XmlTags.element("tessellate", "1"))
            val coords = StringBuilder()
            // The contour is used when it has points, otherwise the defining points. A route with
            // neither gives an empty coordinates element.
            for (p in route.contour?.takeIf { it.isNotEmpty() } ?: route.points) {
                // KML tuples put longitude first, then latitude and elevation, comma-separated,
                // one tuple per line.
                coords.append(RouteMetrics.formatCoord(p.lon)).append(',')
                    .append(RouteMetrics.formatCoord(p.lat)).append(',')
                    .append(RouteMetrics.formatElevation(p.alt)).append('\n')
            }
            w.write(XmlTags.element("coordinates", coords.toString()))
            w.write(XmlTags.closeTag("LineString"))
            w.write(XmlTags.closeTag("Placemark"))
        }
        w.write(XmlTags.closeTag("Document"))
        w.write(XmlTags.closeTag("kml"))
    }
}
