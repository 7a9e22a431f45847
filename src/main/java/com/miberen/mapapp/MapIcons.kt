package com.miberen.mapapp

import androidx.annotation.DrawableRes

/** Icons drawn on the map at track and goto points. */
object MapIcons {
    enum class Type(@DrawableRes val drawableRes: Int) {
        TrackStart(R.drawable.map_track_start),
        TrackEnd(R.drawable.map_track_end)
    }
}
