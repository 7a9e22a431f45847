/*
 * Converts a TCX stream into collector calls with a SAX handler that counts element depth.
 * Activity or Course opens a track and each Track element opens a segment. A Trackpoint gathers
 * latitude, longitude and altitude from its children and is added when it closes, only if both
 * coordinates parsed. Each Id outside a course names the current track, and a course is named by
 * its direct Name child.
 */
package app.export

import android.content.Context
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.io.InputStream

/**
 * Reads Garmin TCX files: each `<Activity>` or `<Course>` becomes a track and each of its `<Track>`
 * elements a segment of the `<Trackpoint>`s that have a `<Position>`.
 */
class TcxImporter : TrackImporter() {

    override fun read(ctx: Context, input: InputStream, collector: TrackCollector) {
        parseXml(input, Handler(collector))
    }

    private class Handler(private val collector: TrackCollector) : DefaultHandler() {
        private val text = StringBuilder()
        private var inCourse = false
        private var inPoint = false
        private var lat = Double.NaN
        private var lon = Double.NaN
        private var alt = 0f
        private var depth = 0
        private var courseDepth = -1

        override fun startElement(uri: String?, localName: String, qName: String?, attributes: Attributes) {
            text.setLength(0)
            depth++
            when (localName) {
                "Activity" -> collector.beginTrack(null)
                "Course" -> {
                    inCourse = true
                    // Records the Course's own depth so only its direct Name child names the
                    // track.
                    courseDepth = depth
                    collector.beginTrack(null)
                }
                "Track" -> collector.beginSegment()
                "Trackpoint" -> {
                    inPoint = true
                    // Coordinates reset for each point, so a Trackpoint without a position is
                    // skipped instead of repeating the last position.
                    lat = Double.NaN
                    lon = Double.NaN
                    alt = 0f
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String?, localName: String, qName: String?) {
            val value = text.trim().toString()
            when (localName) {
                "Id" -> if (!inCourse) collector.nameTrack(value)
                "Name" -> if (inCourse && !inPoint && depth == courseDepth + 1) collector.nameTrack(value)
                "LatitudeDegrees" -> lat = value.toDoubleOrNull() ?: Double.NaN
                "LongitudeDegrees" -> lon = value.toDoubleOrNull() ?: Double.NaN
                "AltitudeMeters" -> alt = value.toFloatOrNull() ?: 0f
                "Trackpoint" -> {
                    inPoint = false
                    if (!lat.isNaN() && !lon.isNaN()) collector.addPoint(lat, lon, alt)
                }
                "Course" -> inCourse = false
            }
            text.setLength(0)
            depth--
        }
    }
}
