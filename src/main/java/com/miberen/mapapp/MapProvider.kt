package com.miberen.mapapp

/** A screen that can hand its map position to the full map. */
interface MapProvider {
    fun getMapParams(): MapPosition
}
