/*
 * Fills a KmlDocument from a SAX stream. A stack of open folders places each placemark, and
 * element depth decides which name belongs to a placemark. Each coordinates block or gx:Track
 * inside a placemark becomes one point list. When a minimum distance is set, points closer than
 * that to the last kept point are dropped.
 */
package app.export

import android.content.Context
import app.util.RouteMetrics
import model.TrackPoint
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.io.InputStream

/**
 * SAX reader for KML: Folder, Placemark with name, and the coordinates of Point, LineString,
 * LinearRing and gx:Track (gx:coord) geometries.
 */
class KmlParser : KmlReader {

    override fun read(ctx: Context, doc: KmlDocument, input: InputStream, options: ImportOptions?) {
        TrackImporter.parseXml(input, Handler(doc, options?.minPointDistance ?: 0.0))
    }

    private class Handler(private val doc: KmlDocument, private val minDistance: Double) : DefaultHandler() {
        private val text = StringBuilder()
        private val folders = ArrayList<KmlDocument.Folder>()
        private var placemark: KmlDocument.Placemark? = null
        private var track: ArrayList<TrackPoint>? = null
        private var depth = 0
        private var placemarkDepth = -1

        /**
         * A placemark outside any open folder goes to the document's first folder, which is
         * created unnamed when there is none. A file without a Folder thus ends with one unnamed
         * folder.
         */
        private fun folder(): KmlDocument.Folder = folders.lastOrNull()
            ?: doc.folders.firstOrNull()
            ?: KmlDocument.Folder(null).also { doc.folders.add(it) }

        override fun startElement(uri: String?, localName: String, qName: String?, attributes: Attributes) {
            depth++
            text.setLength(0)
            when (localName) {
                "Folder" -> folders.add(KmlDocument.Folder(null).also { doc.folders.add(it) })
                "Placemark" -> {
                    placemark = KmlDocument.Placemark(null).also { folder().placemarks.add(it) }
                    // Records the placemark's own depth, so only a name that is its direct child
                    // can name it.
                    placemarkDepth = depth
                }
                "Track" -> placemark?.let { pm ->
                    track = ArrayList<TrackPoint>().also { pm.geometries.add(it) }
                    pm.isPath = true
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String?, localName: String, qName: String?) {
            val value = text.trim().toString()
            val pm = placemark
            when (localName) {
                "name" -> when {
                    // depth still counts the closing element here, so placemarkDepth + 1 means a
                    // name directly inside the Placemark; deeper names are ignored.
                    pm != null && depth == placemarkDepth + 1 -> pm.name = value
                    // Outside a placemark, the first name in the innermost open folder names that
                    // folder.
                    pm == null && folders.isNotEmpty() && folders.last().name == null -> folders.last().name = value
                }
                "coordinates" -> if (pm != null) {
                    val points = ArrayList<TrackPoint>()
                    // Tuples are separated by whitespace and their parts by commas, longitude
                    // first. So "8.5,47.1,300" gives lat 47.1, lon 8.5 and alt 300.
                    for (tuple in value.split(Regex("\\s+"))) {
                        val parts = tuple.split(',')
                        if (parts.size >= 2) add(points, parts[1], parts[0], parts.getOrNull(2))
                    }
                    if (points.isNotEmpty()) {
                        pm.geometries.add(points)
                        // A lone coordinate is kept as a geometry but does not mark the placemark
                        // as a path.
                        if (points.size > 1) pm.isPath = true
                    }
                }
                "coord" -> track?.let { points ->
                    val parts = value.split(Regex("\\s+"))
                    // gx:coord holds longitude, latitude and altitude separated by spaces, not
                    // commas, and adds to the open gx:Track list.
                    if (parts.size >= 2) add(points, parts[1], parts[0], parts.getOrNull(2))
                }
                "Track" -> track = null
                "Placemark" -> placemark = null
                "Folder" -> folders.removeLastOrNull()
            }
            text.setLength(0)
            depth--
        }

        private fun add(points: ArrayList<TrackPoint>, lat: String, lon: String, alt: String?) {
            // An unparsable latitude or longitude drops the tuple; a missing or bad altitude
            // becomes 0.
            val la = lat.toDoubleOrNull() ?: return
            val lo = lon.toDoubleOrNull() ?: return
            val point = TrackPoint(la, lo).apply { this.alt = alt?.toFloatOrNull() ?: 0f }
            // Distance is measured to the last kept point. With a 5 m minimum and points 3 m
            // apart, the second point is dropped and the third, 6 m from the first, is kept.
            if (minDistance > 0 && points.isNotEmpty() && RouteMetrics.distance(points.last(), point) < minDistance) return
            points.add(point)
        }
    }
}
