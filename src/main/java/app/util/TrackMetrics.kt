package app.util

import model.TrackInfo

/** Totals over a set of tracks: metres travelled and milliseconds of recording. */
class TrackMetrics(val tracks: List<TrackInfo>) {
    val distance: Double = tracks.sumOf { it.length }
    val duration: Long = tracks.sumOf { it.duration }
}
