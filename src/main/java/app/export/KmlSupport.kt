package app.export

import android.content.Context
import app.util.XmlTags
import com.miberen.mapapp.MapIconProvider
import model.TrackInfo
import model.Waypoint
import java.io.Writer

/** Shared KML pieces of the waypoint and track exports: namespaces, styles, schema fields, extended data. */
object KmlSupport {

    private val namespaces = arrayOf(
        "xmlns" to "http://www.opengis.net/kml/2.2",
        "xmlns:gx" to "http://www.google.com/kml/ext/2.2",
        "xmlns:atom" to "http://www.w3.org/2005/Atom",
    )

    fun namespaceKeys(): Array<String> = Array(namespaces.size) { namespaces[it].first }

    fun namespaceValues(): Array<String> = Array(namespaces.size) { namespaces[it].second }

    /** The `#track` line style: opaque red, 4 px. */
    fun trackStyle(): String =
        XmlTags.openTagAttr("Style", "id", "track") +
            XmlTags.openTag("LineStyle") +
            XmlTags.element("color", "ff0000ff") +
            XmlTags.element("width", "4") +
            XmlTags.closeTag("LineStyle") +
            XmlTags.closeTag("Style")

    /** A style [id] whose icon is the Google paddle named after it, e.g. "sh_grn-circle" → grn-circle.png. */
    fun iconStyle(id: String): String = paddleStyle(id, 1.1f)

    /** Like [iconStyle], drawn larger for highlighted placemarks. */
    fun highlightStyle(id: String): String = paddleStyle(id, 1.3f)

    private fun paddleStyle(id: String, scale: Float): String =
        XmlTags.openTagAttr("Style", "id", id) +
            XmlTags.openTag("IconStyle") +
            XmlTags.element("scale", scale.toString()) +
            XmlTags.openTag("Icon") +
            XmlTags.element("href", "http://maps.google.com/mapfiles/kml/paddle/${id.removePrefix("sh_")}.png") +
            XmlTags.closeTag("Icon") +
            "<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/>\n" +
            XmlTags.closeTag("IconStyle") +
            XmlTags.closeTag("Style")

    fun schemaField(name: String, type: String, displayName: String): String =
        XmlTags.openTagAttrs("gx:SimpleArrayField", arrayOf("name", "type"), arrayOf(name, type)) +
            XmlTags.element("displayName", XmlTags.escape(displayName)) +
            XmlTags.closeTag("gx:SimpleArrayField")

    /** Extended data of a waypoint placemark: category, symbol name and altitude where known. */
    fun writeWaypointInfo(ctx: Context, writer: Writer, wp: Waypoint) {
        val data = ArrayList<Pair<String, String>>()
        wp.category?.takeIf { it.isNotBlank() }?.let { data.add("category" to it) }
        MapIconProvider(ctx).entryFor(wp.icon)?.let { data.add("symbol" to it.type.symbolName) }
        if (wp.hasAltitude) data.add("altitude" to wp.altitude.toString())
        writeData(writer, data)
    }

    /** Extended data of a track placemark: activity, length in metres and duration in ms where known. */
    fun writeTrackInfo(ctx: Context, writer: Writer, info: TrackInfo) {
        val data = ArrayList<Pair<String, String>>()
        info.activityName?.takeIf { it.isNotBlank() }?.let { data.add("activity" to it) }
        if (info.length > 0) data.add("length" to info.length.toString())
        if (info.hasDuration()) data.add("duration" to info.duration.toString())
        writeData(writer, data)
    }

    private fun writeData(writer: Writer, data: List<Pair<String, String>>) {
        if (data.isEmpty()) return
        writer.write(XmlTags.openTag("ExtendedData"))
        for ((key, value) in data) {
            writer.write(XmlTags.openTagAttr("Data", "name", key))
            writer.write(XmlTags.element("value", XmlTags.escape(value)))
            writer.write(XmlTags.closeTag("Data"))
        }
        writer.write(XmlTags.closeTag("ExtendedData"))
    }
}
