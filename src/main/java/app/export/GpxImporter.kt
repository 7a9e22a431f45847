/*
 * Turns a GPX stream into collector calls through a SAX handler whose flags track whether it is
 * inside a track and inside a point. Opening a trk starts a track and each trkseg inside one a
 * segment. Each trkpt or rtept adds a point when it closes, with its ele or 0. When routes are
 * read, an rte starts a track and opens its segment at once. The first name outside a point names
 * the current track.
 */
package app.export

import android.content.Context
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.io.InputStream

/**
 * Reads GPX tracks: each `<trk>` becomes a track, each `<trkseg>` a segment. With [readRoutes] each
 * `<rte>` is read as a track of one segment too.
 */
class GpxImporter(private val readRoutes: Boolean) : TrackImporter() {

    override fun read(ctx: Context, input: InputStream, collector: TrackCollector) {
        parseXml(input, Handler(collector))
    }

    private inner class Handler(private val collector: TrackCollector) : DefaultHandler() {
        private val text = StringBuilder()
        private var inTrack = false
        private var pendingName: String? = null
        private var lat = 0.0
        private var lon = 0.0
        private var ele = 0f
        private var inPoint = false

        override fun startElement(uri: String?, localName: String, qName: String?, attributes: Attributes) {
            text.setLength(0)
            when (localName) {
                "trk" -> startTrack()
                "rte" -> if (readRoutes) {
                    startTrack()
                    // A route has no segment element, so the route itself opens the one segment
                    // its rtept points go into.
                    collector.beginSegment()
                }
                "trkseg" -> if (inTrack) collector.beginSegment()
                "trkpt", "rtept" -> if (inTrack) {
                    // A missing or unparsable coordinate becomes NaN, and the point is then
                    // dropped when it closes.
                    lat = attributes.getValue("lat")?.toDoubleOrNull() ?: Double.NaN
                    lon = attributes.getValue("lon")?.toDoubleOrNull() ?: Double.NaN
                    ele = 0f
                    inPoint = true
                }
            }
        }

        private fun startTrack() {
            inTrack = true
            // Clearing pendingName lets the new track take the first name read inside it.
            pendingName = null
            collector.beginTrack(null)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String?, localName: String, qName: String?) {
            when (localName) {
                "ele" -> if (inPoint) ele = text.trim().toString().toFloatOrNull() ?: 0f
                "name" -> if (inTrack && !inPoint && pendingName == null) {
                    pendingName = text.trim().toString()
                    collector.nameTrack(pendingName)
                }
                "trkpt", "rtept" -> if (inPoint) {
                    inPoint = false
                    if (!lat.isNaN() && !lon.isNaN()) collector.addPoint(lat, lon, ele)
                }
                "trk", "rte" -> inTrack = false
            }
            // After any end tag the buffer is cleared, so text between elements can't leak into
            // the next value.
            text.setLength(0)
        }
    }
}
