package com.miberen.mapapp

import androidx.fragment.app.Fragment

/** A small map preview of one layer. */
open class TileMapPreviewFragment : Fragment() {

    /** Runs once the preview's map view has its size and first position. */
    fun interface MapViewReadyCallback {
        fun onMapViewReady(mapView: MapViewController)
    }
}
