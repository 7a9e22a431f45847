package com.miberen.mapapp

import android.content.Context
import app.routes.WaypointDatabase

/**
 * Deletes the waypoint [id] once the user confirmed it on the waypoint sheet; the database tells
 * the map's overlays. Runs off the main thread. False if no waypoint was deleted.
 */
@Suppress("FunctionName")
fun WaypointLookupCoroutine(ctx: Context, id: Long): Boolean = WaypointDatabase.getInstance(ctx).delete(id)
