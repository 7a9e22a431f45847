package util

import android.app.Activity
import android.widget.Toast
import app.export.GpxExportWriter
import app.export.GpxExporter
import app.util.FileViewer
import app.util.Logger
import app.util.userMessage
import com.miberen.mapapp.ExportFileUtils
import com.miberen.mapapp.R
import geo.BoundingBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Route
import model.RouteInfo
import model.Waypoint
import java.io.File

/** Hands a single waypoint to other apps as a GPX file. */
object WaypointActions {

    /** The waypoint as a GPX `<wpt>`. */
    fun exportToGpx(wp: Waypoint, act: Activity) = share(act, wp) { file ->
        GpxExporter(act.getString(R.string.gpxCreator)).export(act, file, listOf(wp), wp.name)
    }

    /** The waypoint as the one point of a GPX track, for apps that only import tracks. */
    fun exportAsTrackWaypoint(wp: Waypoint, act: Activity) = share(act, wp) { file ->
        val point = wp.geoPoint
        val route = Route(RouteInfo(wp.id, wp.name).apply { desc = wp.description },
            BoundingBox.fromPoints(listOf(point)), emptyList(), listOf(point))
        GpxExportWriter(act.getString(R.string.gpxCreator)).export(act, file, listOf(route), wp.name)
    }

    private fun share(act: Activity, wp: Waypoint, write: (File) -> File) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val name = ExportFileUtils.withExtension(wp.name?.ifBlank { null } ?: "waypoint", ExportFileUtils.ExportFormat.GPX)
                    write(File(FileViewer.getExportDir(act), name.replace('/', '_')))
                }
            }
            result.onSuccess { FileViewer.openFile(act, it, "application/gpx+xml", wp.name ?: it.name) }
                .onFailure {
                    Logger.e(it)
                    Toast.makeText(act, it.userMessage(), Toast.LENGTH_LONG).show()
                }
        }
    }
}
