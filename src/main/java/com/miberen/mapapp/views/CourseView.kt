package com.miberen.mapapp.views

import app.util.Measurement
import geo.LocationSource

/** A view pointing at the destination: its course, distance and the device orientation. */
interface CourseView {
    fun setCourseToDestination(course: Float)

    fun setDistanceLabel(distance: Measurement)

    fun setDestinationVisible(visible: Boolean)

    /** True when the view does not turn with the device orientation. */
    fun hasFixedOrientation(): Boolean

    fun setOrientation(orientation: LocationSource)

    /** True while the view turns towards a new orientation by itself. */
    fun isAnimating(): Boolean
}
