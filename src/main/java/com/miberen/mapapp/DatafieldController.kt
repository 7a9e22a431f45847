package com.miberen.mapapp

/**
 * The on-map data-field strip ([OnMapDatafieldContainer]), whose fields a [TripMasterController] fills.
 */
object DatafieldController {
    /** A screen that hosts the on-map data-field strip. */
    interface Listener
}
