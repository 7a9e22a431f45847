package app.export

import android.content.Context
import model.ElevationLocation
import model.Track
import app.util.Iso8601Utils
import app.util.RouteMetrics
import app.util.TrackPointSource
import app.util.XmlTags
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Writes [Track]s to KML with `gx:` extensions (Google Earth array-based
 * time-series track).
 *
 * # Format notes
 * - One `<Placemark>` per track, structured as a `<gx:MultiTrack>` with an
 *   inner `<gx:Track>` per recorded segment.
 * - Styles are emitted once at document level; each placemark references
 *   `#track` via `styleUrl`.
 * - `<Schema id="schema">` declares the `accuracy` and `speed` fields.
 *   Per track, time-series samples are emitted as `<when>` elements followed
 *   by `<gx:coord>` elements, then two `<gx:SimpleArrayData>` groups for
 *   accuracy/speed inside `<ExtendedData>` (referencing the schema).
 */
class KmlTrackExporter : ExportWriter<Track>() {

    /**
     * Locale.US symbols keep the decimal separator a dot on every device locale. "#.#" drops
     * trailing zeros, so 12.0 becomes "12" and 3.46 becomes "3.5". DecimalFormat is not
     * thread-safe, so one exporter must not run concurrently.
     */
    private val accuracyFormat: DecimalFormat =
        DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))
    /**
     * Two decimals for speed, for example 2.5 stays "2.5" and 1.234 becomes "1.23".
     */
    private val speedFormat: DecimalFormat =
        DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun export(
        ctx: Context,
        outFile: File,
        tracks: List<Track>,
        name: String?,
    ): File {
        BufferedWriter(FileWriter(outFile)).use { w ->
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            w.write("\n")
            w.write(
                XmlTags.openTagAttrs(
                    "kml",
                    KmlSupport.namespaceKeys(),
                    KmlSupport.namespaceValues(),
                )
            )
            w.write(XmlTags.openTag("Document"))
            w.write(XmlTags.element("open", "1"))
            w.write(XmlTags.element("visibility", "1"))
            w.write(KmlSupport.trackStyle())
            w.write(KmlSupport.iconStyle("sh_grn-circle"))
            w.write(KmlSupport.highlightStyle("sh_red-circle"))

            // Schema for the accuracy and speed arrays; `id="schema"` is the
            // target of the `#schema` url used by each SchemaData group below.
            w.write(XmlTags.openTagAttr("Schema", "id", "schema"))
            // The field names here must match the name attributes of the gx:SimpleArrayData groups
            // written for each track.
            w.write(
                KmlSupport.schemaField(
                    name = "accuracy",
                    type = "float",
                    displayName = "Accuracy",
                )
            )
            w.write(
                KmlSupport.schemaField(
                    name = "speed",
                    type = "float",
                    displayName = "Speed",
                )
            )
            w.write(XmlTags.closeTag("Schema"))

            for (t in tracks) {
                val info = t.info
                w.write(XmlTags.openTag("Placemark"))

                // A track without info gets no name or description, and blank strings are skipped
                // rather than written as empty elements.
                if (info != null) {
                    if (!info.name.isBlank()) {
                        w.write(XmlTags.element("name", XmlTags.escape(info.name)))
                    }
                    if (!info.description.isBlank()) {
                        w.write(XmlTags.element("description", XmlTags.escape(info.description)))
                    }
                    KmlSupport.writeTrackInfo(ctx, w, info)
                }

                w.write(XmlTags.element("styleUrl", "#track"))
                w.write(XmlTags.openTagNoNewline("gx:MultiTrack"))
                w.write(XmlTags.element("altitudeMode", "clampToGround"))
                w.write(XmlTags.element("gx:interpolate", "1"))
                // Track points, a gx:Track per recorded segment; may be null.
                for (tpts: ArrayList<ElevationLocation>? in TrackPointSource.segmentsOf(t)) {
                w.write(XmlTags.openTagNoNewline("gx:Track"))
                w.write(XmlTags.element("altitudeMode", "clampToGround"))

                // A gx:Track pairs values by position. Every loop below walks tpts in the same
                // order, so the i-th when, coord, accuracy and speed all describe one point.
                // Filtering or reordering one loop alone misaligns them. With null points the
                // track is written empty and the arrays are omitted.
                if (tpts != null) {
                    for (p in tpts) {
                        w.write(XmlTags.element("when", Iso8601Utils.format(p.time)))
                    }
                    for (p in tpts) {
                        // gx:coord is space-separated with longitude first, for example "8.5 47.3
                        // 410".
                        val coord = StringBuilder(RouteMetrics.formatCoord(p.longitude))
                            .append(" ")
                            .append(RouteMetrics.formatCoord(p.latitude))
                            .append(" ")
                            .append(RouteMetrics.formatElevation(p.altitude))
                            .toString()
                        w.write(XmlTags.element("gx:coord", coord))
                    }

                    w.write(XmlTags.openTagNoNewline("ExtendedData"))
                    // This must equal the id given to the document-level Schema, prefixed with
                    // '#'.
                    w.write(XmlTags.openTagAttr("SchemaData", "schemaUrl", "#schema"))
                    w.write(XmlTags.openTagAttr("gx:SimpleArrayData", "name", "accuracy"))
                    for (p in tpts) {
                        w.write(XmlTags.element("gx:value", accuracyFormat.format(p.accuracy.toDouble())))
                    }
                    w.write(XmlTags.closeTag("gx:SimpleArrayData"))
                    w.write(XmlTags.openTagAttr("gx:SimpleArrayData", "name", "speed"))
                    for (p in tpts) {
                        w.write(XmlTags.element("gx:value", speedFormat.format(p.speed.toDouble())))
                    }
                    w.write(XmlTags.closeTag("gx:SimpleArrayData"))
                    w.write(XmlTags.closeTag("SchemaData"))
                    w.write(XmlTags.closeTag("ExtendedData"))
                }

                w.write(XmlTags.closeTag("gx:Track"))
                }
                w.write(XmlTags.closeTag("gx:MultiTrack"))
                w.write(XmlTags.closeTag("Placemark"))
            }

            w.write(XmlTags.closeTag("Document"))
            w.write(XmlTags.closeTag("kml"))
        }
        return outFile
    }
}
