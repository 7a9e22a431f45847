/*
 * Parses the file into a KmlDocument with KmlParser, then replays it to the collector. Each
 * placemark marked as a path starts a track under its name. Each geometry of two or more points
 * becomes a segment, so single Points are left out.
 */
package app.export

import android.content.Context
import java.io.InputStream

/**
 * Reads the line placemarks of a KML file as tracks, one segment per line geometry.
 */
open class KmlImporter : TrackImporter() {

    override fun read(ctx: Context, input: InputStream, collector: TrackCollector) {
        val doc = KmlDocument()
        KmlParser().read(ctx, doc, input, collector.options)
        for (folder in doc.folders) {
            for (placemark in folder.placemarks) {
                if (!placemark.isPath) continue
                collector.beginTrack(placemark.name)
                for (points in placemark.geometries) {
                    if (points.size < 2) continue
                    collector.beginSegment()
                    for (p in points) collector.addPoint(p.lat, p.lon, p.alt)
                }
            }
        }
    }
}
