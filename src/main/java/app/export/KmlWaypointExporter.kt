package app.export

import android.content.Context
import model.Waypoint
import app.util.Iso8601Utils
import app.util.RouteMetrics
import app.util.XmlTags
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Writes [Waypoint]s to KML. One `<Placemark>` per waypoint with a
 * `<Point>` carrying `lon,lat,alt` in the canonical KML coord order.
 *
 * # Format notes
 * - `<name>` and `<description>` use [XmlTags.escape].
 * - `<TimeStamp><when>` carries the ISO-8601 timestamp of the waypoint's
 *   location.
 * - When the waypoint has a photo, the photo is inlined as a CDATA `<img>`
 *   in `<description>`, followed by the escaped description text. The
 *   `<img>` tag's `src` points at `files/<basename>`.
 */
class KmlWaypointExporter(
    private val context: Context,
) : ExportWriter<Waypoint>() {

    /**
     * Render one `<Placemark>` for [wp] into the open [writer]. Caller is
     * responsible for the surrounding `<Document>` / `</Document>` tags.
     */
    private fun writePlacemark(writer: BufferedWriter, wp: Waypoint) {
        val loc = wp.location
        writer.write(XmlTags.openTag("Placemark"))
        writer.write(XmlTags.element("name", XmlTags.escape(wp.name)))

        // Text after the CDATA section is still parsed as XML, so the description is escaped there
        // too. Only the file's base name is used, so the image must sit in a files folder next to
        // the KML.
        if (wp.hasExtra("wp_photo_file")) {
            writer.write(XmlTags.openTagNoNewline("description"))
            // The extra is cast directly, so a stored value that is not a File throws
            // ClassCastException.
            val photo = wp.extra("wp_photo_file") as File
            writer.write("<![CDATA[<img style=\"max-width:500px;\" src=\"files/${photo.name}\">]]>\n")
            wp.description?.let { writer.write(XmlTags.escape(it)) }
            writer.write(XmlTags.closeTag("description"))
        } else {
            writer.write(XmlTags.element("description", XmlTags.escape(wp.description)))
        }

        KmlSupport.writeWaypointInfo(context, writer, wp)
        writer.write(XmlTags.openTag("TimeStamp"))
        // The timestamp comes from the waypoint's location, not from a waypoint time field.
        writer.write(XmlTags.element("when", XmlTags.escape(Iso8601Utils.format(loc.time))))
        writer.write(XmlTags.closeTag("TimeStamp"))
        writer.write(XmlTags.openTag("Point"))
        // KML Point coordinates are comma-separated lon,lat,alt with no spaces, the reverse of the
        // lat/lon order used elsewhere.
        writer.write(
            XmlTags.element(
                "coordinates",
                "${RouteMetrics.formatCoord(loc.longitude)}," +
                    "${RouteMetrics.formatCoord(loc.latitude)}," +
                    RouteMetrics.formatElevation(loc.altitude)
            )
        )
        writer.write(XmlTags.closeTag("Point"))
        writer.write(XmlTags.closeTag("Placemark"))
    }

    override fun export(
        ctx: Context,
        outFile: File,
        items: List<Waypoint>,
        name: String?,
    ): File {
        BufferedWriter(FileWriter(outFile)).use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            w.write(XmlTags.openTagAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            w.write(XmlTags.openTag("Document"))
            // An empty list still produces a valid Document with no placemarks.
            for (wp in items) writePlacemark(w, wp)
            w.append(XmlTags.closeTag("Document"))
            w.append(XmlTags.closeTag("kml"))
        }
        return outFile
    }
}
