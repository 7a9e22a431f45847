/*
 * Builds the label and value rows for one stored track from the app database. Description and
 * activity are added only when they are not blank, and duration and average speed only when the
 * track has a duration.
 */
package app.waypoint.ui

import app.routes.AppDatabase
import app.util.DateTimeFormatHelper
import app.util.UnitFormatter
import com.miberen.mapapp.R

/** The figures of the stored track (argument "track_id"): times, distance, duration, average speed and points. */
class TrackInfoFragment : InfoFragment() {

    override fun rows(): List<Pair<String, String>> {
        val ctx = requireContext()
        // A missing argument gives -1. An id for which getTrackInfo returns null gives an empty
        // list.
        val id = arguments?.getLong("track_id", -1L) ?: -1L
        val db = AppDatabase.getInstance(ctx)
        val info = db.getTrackInfo(id) ?: return emptyList()
        val dates = DateTimeFormatHelper(ctx)
        val rows = mutableListOf(ctx.getString(R.string.name) to info.name.orEmpty())
        info.description?.takeIf { it.isNotBlank() }?.let { rows.add(ctx.getString(R.string.description) to it) }
        info.activityName?.takeIf { it.isNotBlank() }?.let { rows.add(ctx.getString(R.string.trackActivity) to it) }
        rows.add(ctx.getString(R.string.date) to dates.formatDate(info.time))
        rows.add(ctx.getString(R.string.distance) to UnitFormatter.formatShortDistance(info.length, null).formatWithUnit(ctx))
        if (info.hasDuration()) {
            rows.add(ctx.getString(R.string.durationLabel) to UnitFormatter.formatDuration(info.duration))
            if (info.duration > 0) {
                // The duration is divided by 1000 and read as milliseconds, so the speed is length
                // per second. For example, length 3000 over 600000 ms gives 5.0. The check above
                // keeps a zero duration from dividing by zero.
                val mps = (info.length / (info.duration / 1000.0)).toFloat()
                rows.add(ctx.getString(R.string.averageSpeed) to UnitFormatter.formatSpeed(mps, true, false, null).formatWithUnit(ctx))
            }
        }
        // This counts the loaded track points, and null counts as 0.
        rows.add(ctx.getString(R.string.trackPoints) to (db.getTrackPoints(id)?.size ?: 0).toString())
        return rows
    }
}
