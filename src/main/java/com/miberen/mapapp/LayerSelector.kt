package com.miberen.mapapp

import app.routes.LayerManager

/** Picks the map layer a map view shows. */
interface LayerSelector {

    /** Told when the user picks [layerInfo] for the map view at [position]; true if the layer is now shown. */
    fun interface Callback {
        fun onLayerSelected(layerInfo: LayerManager.LayerInfo, position: Int): Boolean
    }
}
