package com.miberen.mapapp

import app.routes.LayerManager

/** The map screen the layer lists work on: they read its map views and report the user's pick. */
interface LayerSelectionListener {

    /** The map view [anchorIndex] (-1 for the main one). */
    fun getMapView(anchorIndex: Int): MapViewController

    /** The user picked [layerInfo] (list row [position]) as the base map; true when the map now shows it. */
    fun onLayerSelected(layerInfo: LayerManager.LayerInfo, position: Int): Boolean
}
