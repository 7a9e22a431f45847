package com.miberen.mapapp

import model.Waypoint

/**
 * What other screens ask the map to paint when it comes back to the front. The map screen applies
 * these in onResume; -1 and null mean nothing is pending.
 */
object LayerPrefs {

    private var selectedLayer = -1L
    private var next2Paint: LongArray? = null
    private var second2Paint: LongArray? = null
    private var route2Paint = -1L
    private val markersToConfirm1 = ArrayList<Waypoint>()
    private val markersToConfirm2 = ArrayList<Waypoint>()

    /** The id of the layer whose overlay the map should show. */
    fun getSelectedLayer() = selectedLayer

    fun setSelectedLayer(id: Long) {
        selectedLayer = id
    }

    /** The ids of the tracks to paint next. */
    fun getNext2Paint() = next2Paint

    fun setNext2Paint(ids: LongArray?) {
        next2Paint = ids
    }

    /** The ids of the routes to paint next. */
    fun getSecond2Paint() = second2Paint

    fun setSecond2Paint(ids: LongArray?) {
        second2Paint = ids
    }

    /** The id of a waypoint to add to the map's waypoints. */
    fun getRoute2Paint() = route2Paint

    fun setRoute2Paint(id: Long) {
        route2Paint = id
    }

    /** Markers added elsewhere that the map should show. */
    fun getMarkersToConfirm1(): MutableList<Waypoint> = markersToConfirm1

    /** Markers removed elsewhere that the map should drop. */
    fun getMarkersToConfirm2(): MutableList<Waypoint> = markersToConfirm2
}
