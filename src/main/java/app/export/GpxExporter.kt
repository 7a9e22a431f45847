package app.export

import android.content.Context
import model.Waypoint
import app.util.Iso8601Utils
import app.util.RouteMetrics
import app.util.XmlTags
import com.miberen.mapapp.MapIconProvider
import java.io.File
import java.io.FileWriter

/**
 * Writes [Waypoint]s to GPX.
 *
 * # Format notes
 * - Each waypoint becomes a `<wpt>` element with `lat`/`lon` attributes.
 * - `<name>` is always emitted.
 * - `<desc>` is emitted only when the waypoint has a description.
 * - `<time>` carries the ISO-8601 timestamp; omitted when `time == -1L`.
 * - `<ele>` is emitted only when `wp.hasAltitude`.
 *
 * # Icon → `<sym>` mapping
 * The waypoint's icon is looked up in [MapIconProvider]; the entry's `typeId`
 * resolves to a [MapIconProvider.SymbolType] whose `symbolName` is emitted
 * verbatim as `<sym>`. Without an entry, a symbol type or a symbol name,
 * `<sym>` is omitted.
 */
class GpxExporter(creator: String) : ExportWriter<Waypoint>() {

    private val header = GpxHeader(creator)

    override fun export(
        ctx: Context,
        outFile: File,
        items: List<Waypoint>,
        name: String?,
    ): File {
        // Created once for all waypoints.
        val iconProvider = MapIconProvider(ctx)
        // use closes the writer even if a write throws, so a failed export can leave a partly
        // written file behind.
        FileWriter(outFile).use { fw ->
            fw.write(header.build(name ?: outFile.name))

            // An empty list still yields a complete document holding only the header and the
            // closing gpx tag.
            for (wp in items) {
                val loc = wp.location
                fw.write(
                    XmlTags.openTagAttrs(
                        "wpt",
                        arrayOf("lat", "lon"),
                        arrayOf(
                            RouteMetrics.formatCoord(loc.latitude),
                            RouteMetrics.formatCoord(loc.longitude),
                        ),
                    )
                )
                fw.write(XmlTags.element("name", XmlTags.escape(wp.name)))
                wp.description?.let { fw.write(XmlTags.element("desc", XmlTags.escape(it))) }
                // -1L marks a waypoint without a timestamp, so no time element is written for it.
                if (wp.time != -1L) fw.write(
                    XmlTags.element("time", XmlTags.escape(Iso8601Utils.format(wp.time)))
                )
                if (wp.hasAltitude) fw.write(
                    XmlTags.element("ele", RouteMetrics.formatElevation(wp.altitude))
                )

                // <sym> — only when the icon resolves to a named symbol type.
                val entry = iconProvider.entryFor(wp.icon)
                // A missing entry or an unknown typeId both leave canonicalSym null, which
                // suppresses the sym element.
                val canonicalSym = if (entry != null) {
                    MapIconProvider.SymbolType.fromId(entry.typeId)?.symbolName
                } else null
                if (canonicalSym != null) {
                    fw.write(XmlTags.element("sym", XmlTags.escape(canonicalSym)))
                }

                fw.write(XmlTags.closeTag("wpt"))
                // One waypoint per line; XML readers ignore this whitespace.
                fw.write("\n")
            }

            fw.write(XmlTags.closeTag("gpx"))
        }
        return outFile
    }
}
