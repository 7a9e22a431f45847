package com.miberen.mapapp

/** The map view as the overlays and settings screens name it. */
typealias MapView = MapViewController
