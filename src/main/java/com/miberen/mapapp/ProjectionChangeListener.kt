package com.miberen.mapapp

import com.miberen.mapapp.projection.Projection

/** Told when the map view switches to a layer with another projection. */
interface ProjectionChangeListener {
    fun onProjectionChanged(newProjection: Projection)
}
