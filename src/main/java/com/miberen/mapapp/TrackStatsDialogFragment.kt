/*
 * Shows the track count, the earliest and latest track times and the total length for a set of
 * track ids. The ids arrive in the "trackIds" argument as a long array. onCreate copies them into
 * trackIds before onCreateView passes the list to AppDatabase.getTrackInfos. onCreateView then
 * folds the returned TrackInfo list into a minimum time, a maximum time and a summed length. A
 * null or empty result leaves the text views as the layout defines them.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.routes.AppDatabase
import model.TrackInfo
import app.util.DateTimeFormatHelper
import app.util.UnitFormatter
import kotlin.math.max
import kotlin.math.min

/**
 * Show some basic statistics for a list of tracks.
 */
class TrackStatsDialogFragment : DialogFragment() {

    /**
     * Stays empty when there are no arguments or no "trackIds" key.
     */
    private val trackIds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also { args ->
            if (args.containsKey("trackIds")) {
                args.getLongArray("trackIds")?.forEach {
                    trackIds += it
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.track_stats, container, false)
        val ctx = requireContext()

        val tvCount = view.findViewById<TextView>(ViewIds.tv_track_count)
        val tvFirst = view.findViewById<TextView>(ViewIds.tv_first_track)
        val tvLast = view.findViewById<TextView>(ViewIds.tv_last_track)
        val tvDistance = view.findViewById<TextView>(ViewIds.tv_total_distance)

        val dbHlp = AppDatabase.getInstance(ctx)
        val sl: List<TrackInfo>? = dbHlp.getTrackInfos(trackIds)
        if (sl?.isNotEmpty() == true) {
            var dist = 0.0
            // The sentinels are replaced by the first track. For example, times 500, 200 and 900
            // give a first track of 200 and a last track of 900.
            var firstTrack = Long.MAX_VALUE
            var lastTrack = Long.MIN_VALUE
            sl.forEach {
                firstTrack = min(firstTrack, it.getTime())
                lastTrack = max(lastTrack, it.getTime())
                dist += it.getLength()
            }

            tvCount.text = sl.size.toString()

            tvFirst.text = DateTimeFormatHelper.formatTimestamp(firstTrack)

            tvLast.text = DateTimeFormatHelper.formatTimestamp(lastTrack)

            // The summed length is formatted as a short distance without a reusable output object.
            val sDist = UnitFormatter.formatShortDistance(dist, null)
            tvDistance.text = sDist.formatWithUnit(ctx)
        }

        return view
    }
}
