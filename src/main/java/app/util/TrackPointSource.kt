package app.util

import app.routes.AppDatabase
import model.ElevationLocation
import model.Track

/** The recorded fixes behind a track, read from the open track database. */
object TrackPointSource {
    /** The track's fixes in recording order; null when the database is not open or holds none. */
    fun pointsOf(track: Track): ArrayList<ElevationLocation>? =
        AppDatabase.getInstanceOrNull()?.getTrackFixes(track.info.id)?.ifEmpty { null }

    /** The track's fixes a list per recorded segment; [pointsOf] as the one segment when it has none. */
    fun segmentsOf(track: Track): List<ArrayList<ElevationLocation>?> =
        AppDatabase.getInstanceOrNull()?.getSegmentFixes(track.info.id)?.filter { it.isNotEmpty() }?.ifEmpty { null }
            ?: listOf(pointsOf(track))
}
