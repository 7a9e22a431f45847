package com.miberen.mapapp

import android.view.MotionEvent
import com.miberen.mapapp.projection.Projection

/** What the map view tells its host; every call has a do-nothing default. */
interface TileMapViewCallback : ProjectionChangeListener {

    /** Sees each touch before the view handles it; true consumes it. */
    fun onMapTouch(event: MotionEvent): Boolean = false

    /** The map was dragged by [x]/[y] pixels; true stops the view from moving. */
    fun onMapScroll(x: Float, y: Float): Boolean = false

    fun onZoomChanged(newZoomLevel: Int) {}

    override fun onProjectionChanged(newProjection: Projection) {}

    fun onMapLongPress(event: MotionEvent) {}

    /** The view shows tiles beyond the layer's last zoom level, magnified by [overzoomFactor]. */
    fun onOverzoom(overzoomFactor: Float) {}

    fun onHeadingChanged(heading: Float) {}

    fun onSingleTapConfirmed(event: MotionEvent): Boolean = false

    /** The view has its size and first centre and zoom. */
    fun onMapReady(view: MapViewController) {}
}
