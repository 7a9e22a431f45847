package com.miberen.mapapp

import model.WaypointRecord

/** A route store: its database and the folders routes are grouped in. */
interface RouteRepository : DatabaseProvider {
    fun getFolders(): List<WaypointRecord>
}
