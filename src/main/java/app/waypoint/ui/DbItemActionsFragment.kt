/*
 * Builds an action list for the items named in its arguments and runs the chosen action in a
 * coroutine on the main thread. actions() decides what is offered from the item type, the item
 * count and export_only, and onCreateDialog maps the tapped index back to that same list. For the
 * location actions, perform() loads the single waypoint on the IO dispatcher. For GPX and KML it
 * calls exportFile there and then shares the file or shows a toast. exportFile branches on the
 * type constant and picks a writer, or uses the track database's own export.
 */
package app.waypoint.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.export.ExportWriter
import app.export.GpxExportWriter
import app.export.GpxExporter
import app.export.KmlExportWriter
import app.export.KmlWaypointExporter
import app.routes.AppDatabase
import app.routes.RouteStore
import app.routes.WaypointDatabase
import app.util.ErrorLogger
import app.util.FeatureActions
import app.util.ShareFiles
import com.miberen.mapapp.ExportFileUtils.ExportFormat
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Route
import model.Waypoint
import java.io.File

/**
 * Actions on stored items (waypoints, tracks or routes by `dbItemIDs`, of type `dbItemType`
 * 0, 2 or 3) or on unsaved waypoints (`tmpWPs`): share the location, copy it, or share the items
 * as a GPX or KML file. With `export_only` only the file exports are offered.
 */
class DbItemActionsFragment : DialogFragment() {

    /**
     * Declaration order is the order in which the choices appear, and label is a string resource
     * id.
     */
    private enum class Action(val label: Int) {
        SHARE_LOCATION(R.string.dbItemShareLocation),
        COPY(R.string.dbItemCopyCoords),
        OPEN_WITH(R.string.dbItemOpenWith),
        GPX(R.string.dbItemExportGpx),
        KML(R.string.dbItemExportKml),
    }

    /**
     * A missing type counts as 0, which is TYPE_WAYPOINT.
     */
    private val itemType get() = arguments?.getInt("dbItemType", 0) ?: 0

    private val itemIds get() = arguments?.getLongArray("dbItemIDs") ?: LongArray(0)

    @Suppress("DEPRECATION")
    private val tmpWaypoints: List<Waypoint>
        get() = arguments?.getParcelableArrayList<Waypoint>("tmpWPs") ?: emptyList()

    private fun actions(): List<Action> {
        val exportOnly = arguments?.getBoolean("export_only", false) ?: false
        // Unsaved and stored waypoints both count, so one waypoint of either kind is enough.
        // Tracks and routes never count as a single point.
        val singlePoint = itemType == TYPE_WAYPOINT && (tmpWaypoints.size + itemIds.size) == 1
        // filter keeps declaration order, and GPX and KML are always offered.
        return Action.entries.filter { a ->
            when (a) {
                Action.SHARE_LOCATION, Action.COPY, Action.OPEN_WITH -> !exportOnly && singlePoint
                Action.GPX, Action.KML -> true
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val actions = actions()
        return AlertDialog.Builder(ctx)
            .setItems(actions.map { getString(it.label) }.toTypedArray()) { _, which -> perform(ctx.applicationContext, actions[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun perform(appCtx: Context, action: Action) {
        // Without an attached activity nothing is done.
        val act = activity ?: return
        val type = itemType
        val ids = itemIds
        val tmp = tmpWaypoints
        // This scope is not tied to the fragment, so the work runs on after the dialog is
        // dismissed.
        CoroutineScope(Dispatchers.Main).launch {
            when (action) {
                Action.SHARE_LOCATION, Action.COPY, Action.OPEN_WITH -> {
                    // An unsaved waypoint wins; otherwise the stored one is read on the IO
                    // dispatcher. These actions are only offered for exactly one waypoint, so when
                    // tmp is empty, ids holds one id. A missing database row ends the coroutine
                    // quietly.
                    val wp = tmp.firstOrNull() ?: withContext(Dispatchers.IO) {
                        WaypointDatabase.getInstance(appCtx).getWaypoint(ids.first())
                    } ?: return@launch
                    when (action) {
                        Action.SHARE_LOCATION -> FeatureActions.shareLocation(wp, act, wp.name)
                        Action.COPY -> FeatureActions.copyToClipboard(wp, act)
                        else -> FeatureActions.openInExternalApp(wp, act, wp.name)
                    }
                }

                Action.GPX, Action.KML -> {
                    // The exception is recorded from inside the IO block, because that block's
                    // value is the file itself.
                    var error: Exception? = null
                    val file = withContext(Dispatchers.IO) {
                        try {
                            exportFile(appCtx, type, ids, tmp, action == Action.KML)
                        } catch (e: Exception) {
                            ErrorLogger.log(e)
                            error = e
                            null
                        }
                    }
                    // Copied to a val so it can be smart-cast after the block.
                    val err = error
                    // There are three outcomes. A file is shared; an error shows its message, or
                    // its toString when the message is null; or a null result with no error shows
                    // the "nothing" message.
                    if (file != null) ShareFiles.share(act, file, null, file.nameWithoutExtension)
                    else if (err != null) Toast.makeText(act, err.localizedMessage ?: err.toString(), Toast.LENGTH_SHORT).show()
                    else Toast.makeText(act, R.string.dbItemNothing, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        const val TYPE_WAYPOINT = 0
        const val TYPE_TRACK = 2
        const val TYPE_ROUTE = 3

        /** Writes the items to a shareable file; null when there are none. */
        fun exportFile(ctx: Context, type: Int, ids: LongArray, tmp: List<Waypoint>, kml: Boolean): File? {
            val appName = ctx.getString(R.string.app_name)
            val ext = if (kml) "kml" else "gpx"
            return when (type) {
                TYPE_WAYPOINT -> {
                    // Unsaved waypoints come first, then the stored ones for ids. A null lookup
                    // counts as none.
                    val wps = tmp + (WaypointDatabase.getInstance(ctx).getWaypointsByIds(ids).orEmpty())
                    if (wps.isEmpty()) return null
                    val writer: ExportWriter<Waypoint> = if (kml) KmlWaypointExporter(ctx) else GpxExporter(appName)
                    // A single waypoint names the file and the export after itself, falling back
                    // to the app name when it has no name. Several waypoints use the app name.
                    val name = if (wps.size == 1) wps[0].name ?: appName else appName
                    writer.export(ctx, ShareFiles.createFile(ctx, fileName(name, ext)), wps, name)
                }

                TYPE_TRACK -> {
                    // The track database writes a segment each where the recording was paused.
                    val db = AppDatabase.getInstance(ctx)
                    // Only a single id names the export after its track.
                    val name = ids.singleOrNull()?.let { db.getTrackInfo(it)?.name } ?: appName
                    val file = ShareFiles.createFile(ctx, fileName(name, ext))
                    val format = if (kml) ExportFormat.KML else ExportFormat.GPX
                    // The track database writes into the directory and base name of the file just
                    // created, and its result is returned.
                    db.export(ctx, format, file.parentFile!!, file.nameWithoutExtension, ids)
                }

                TYPE_ROUTE -> {
                    val store = RouteStore.getInstance(ctx)
                    // Ids with no loadable route are dropped. If none remain, nothing is written.
                    val routes = ids.toList().mapNotNull { store.loadRoute(it) }
                    if (routes.isEmpty()) return null
                    val name = if (routes.size == 1) routes[0].info.name ?: appName else appName
                    val writer: ExportWriter<Route> = if (kml) KmlExportWriter() else GpxExportWriter(appName)
                    writer.export(ctx, ShareFiles.createFile(ctx, fileName(name, ext)), routes, name)
                }

                else -> null
            }
        }

        /**
         * Every character other than a letter, digit, space, underscore, dot or hyphen becomes an
         * underscore, then the ends are trimmed. For example, "Trip: A/B" with gpx gives "Trip_
         * A_B.gpx", and a blank name gives "export.gpx".
         */
        private fun fileName(name: String, ext: String) = name.replace(Regex("[^\\p{L}\\p{N} _.-]"), "_").trim().ifEmpty { "export" } + "." + ext
    }
}
