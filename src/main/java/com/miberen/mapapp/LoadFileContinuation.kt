/*
 * Exports the cities database as GPX into the activity's export file.
 */
package com.miberen.mapapp

import util.FileLocations
import java.io.File

private class LoadFileContinuation(
    private val activity: MapActivity
) {
    suspend operator fun invoke() = run {
        val exportFile: File = FileLocations.getExportFile(activity)
        CitiesDatabase.getInstance(activity).exportCitiesGpx(activity, exportFile)
    }
}
