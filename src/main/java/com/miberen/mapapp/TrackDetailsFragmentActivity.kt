package com.miberen.mapapp

import android.os.Bundle
import androidx.fragment.app.Fragment

/** The details of the track given by the "trackId" extra: its date and length. */
class TrackDetailsFragmentActivity : BaseFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("trackIds", longArrayOf(intent.getLongExtra("trackId", -1L)))
        super.onCreate(savedInstanceState)
    }

    override fun createContentFragment(): Fragment = TrackStatsDialogFragment()
}
