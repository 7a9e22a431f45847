package app.export

import app.util.RouteMetrics
import model.TrackPoint

/**
 * Receives the tracks an importer reads from a file: each track holds segments of points.
 */
class TrackCollector {

    class Segment {
        val points = ArrayList<TrackPoint>()
    }

    class Track(var name: String?) {
        val segments = ArrayList<Segment>()

        fun hasSegments() = segments.isNotEmpty()
    }

    private val all = ArrayList<Track>()

    /** Set by the importer before it reads; its distance filter applies to [addPoint]. */
    var options: ImportOptions? = null

    /** The tracks read so far that hold points, each with only its non-empty segments. */
    val tracks: List<Track>
        get() = all.onEach { t -> t.segments.removeAll { it.points.isEmpty() } }.filter { it.hasSegments() }

    fun beginTrack(name: String?) {
        all.add(Track(name))
    }

    /** Names the track being read. */
    fun nameTrack(name: String?) {
        all.lastOrNull()?.name = name
    }

    fun beginSegment() {
        if (all.isEmpty()) beginTrack(null)
        all.last().segments.add(Segment())
    }

    fun addPoint(lat: Double, lon: Double, alt: Float = 0f) {
        if (all.isEmpty() || all.last().segments.isEmpty()) beginSegment()
        val points = all.last().segments.last().points
        val point = TrackPoint(lat, lon).apply { this.alt = alt }
        val minDistance = options?.minPointDistance ?: 0.0
        if (minDistance > 0 && points.isNotEmpty() && RouteMetrics.distance(points.last(), point) < minDistance) return
        points.add(point)
    }
}
