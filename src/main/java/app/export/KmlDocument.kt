package app.export

import model.TrackPoint

/**
 * The placemarks of a KML file, grouped by folder; placemarks outside any folder sit in the first folder.
 */
class KmlDocument {

    class Placemark(var name: String?) {
        /** One point list per geometry: LineString, LinearRing, gx:Track or Point. */
        val geometries = ArrayList<ArrayList<TrackPoint>>()
        /** True once a line geometry (not a single Point) was read. */
        var isPath = false

        /** The points of the first geometry, or null when it has none. */
        val points: ArrayList<TrackPoint>? get() = geometries.firstOrNull()
    }

    class Folder(var name: String?) {
        val placemarks = ArrayList<Placemark>()
    }

    val folders = ArrayList<Folder>()
}
