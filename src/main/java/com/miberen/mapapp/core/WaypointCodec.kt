package com.miberen.mapapp.core

import model.Waypoint
import model.WaypointRecord

/** Waypoints to the id arrays that screens pass in intents. */
object WaypointCodec {
    fun toIds(list: List<Waypoint>): LongArray = WaypointRecord.getIds(list)
}
