package app.export

import android.content.Context
import app.util.RouteMetrics
import app.util.XmlTags
import geo.GeoPoint
import model.Route
import java.io.File
import java.io.FileWriter
import java.io.Writer

/**
 * Writes [Route]s to GPX: the defining points as `<rte>` with `<rtept>`s (a point's label as its
 * name), and a computed contour, where there is one, as a `<trk>` of the same name (in segments).
 */
class GpxExportWriter(
    creator: String,
    /** The segments a route's contour is written in, a `<trkseg>` each; none: the contour is one. */
    private val segmentsOf: (Route) -> List<List<GeoPoint>> = { emptyList() },
) : ExportWriter<Route>() {

    private val header = GpxHeader(creator)

    override fun export(ctx: Context, outFile: File, items: List<Route>, name: String?): File {
        FileWriter(outFile).use { w ->
            w.write(header.build(name ?: outFile.name))
            for (route in items) {
                val info = route.info
                w.write(XmlTags.openTag("rte"))
                w.write(XmlTags.element("name", XmlTags.escape(info.name)))
                info.desc?.takeIf { it.isNotBlank() }?.let { w.write(XmlTags.element("desc", XmlTags.escape(it))) }
                for (p in route.points) writePoint(w, "rtept", p, p.getTag("label"))
                w.write(XmlTags.closeTag("rte"))
                val contour = route.contour
                if (!contour.isNullOrEmpty()) {
                    w.write(XmlTags.openTag("trk"))
                    w.write(XmlTags.element("name", XmlTags.escape(info.name)))
                    for (segment in segmentsOf(route).ifEmpty { listOf(contour) }) {
                        w.write(XmlTags.openTag("trkseg"))
                        for (p in segment) writePoint(w, "trkpt", p, null)
                        w.write(XmlTags.closeTag("trkseg"))
                    }
                    w.write(XmlTags.closeTag("trk"))
                }
            }
            w.write(XmlTags.closeTag("gpx"))
        }
        return outFile
    }

    private fun writePoint(w: Writer, tag: String, p: GeoPoint, label: String?) {
        w.write(
            XmlTags.openTagAttrs(
                tag, arrayOf("lat", "lon"), arrayOf(RouteMetrics.formatCoord(p.lat), RouteMetrics.formatCoord(p.lon))
            )
        )
        if (p.alt != 0f) w.write(XmlTags.element("ele", RouteMetrics.formatElevation(p.alt)))
        if (!label.isNullOrEmpty()) w.write(XmlTags.element("name", XmlTags.escape(label)))
        w.write(XmlTags.closeTag(tag))
    }
}
