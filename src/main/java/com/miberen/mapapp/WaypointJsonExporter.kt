/*
 * Writes the given waypoints to a file as JSON, which the waypoint database builds from their ids.
 */
package com.miberen.mapapp

import android.content.Context
import app.export.ExportWriter
import app.routes.WaypointDatabase
import model.Waypoint
import java.io.File
import java.io.FileWriter

class WaypointJsonExporter(private val waypointManager: WaypointDatabase) : ExportWriter<Waypoint>() {

    override fun exportToFile(ctx: Context, outFile: File, items: List<*>, comment: String?): File {
        // Every item must be a Waypoint; any other element throws ClassCastException before the
        // file is opened.
        val ids = items.map { it as Waypoint }.map { it.id }.toLongArray()
        val json = waypointManager.toJson(*ids)
        // use closes the writer even if writing fails.
        FileWriter(outFile).use {
            it.write(json.toString())
            it.flush()
        }
        return outFile
    }
}
