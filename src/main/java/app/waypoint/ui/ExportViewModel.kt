/*
 * Holds the settings for one export and runs it. The settings are the content kind in type, the
 * chosen ids or pending items, the output format, and whether to save to Downloads. The file work
 * runs on an IO coroutine, and the outcome is shown back on the main thread. export chooses
 * between exportToFolder, which writes into a per-type folder and on API 29 and later also
 * publishes a copy through MediaStore, and exportAndShow, which writes into the viewer's export
 * folder and then opens or shares the result. Both paths use resolveItems for type 0 and
 * pickExporter for other types, carry the file, uri, text or error in an ExportResult, and report
 * failures as a short toast through showError. The fields must be set before export, getTitle,
 * getDescription or availableFormats are used, since all of them read these fields.
 */
package app.waypoint.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import res.AppStrings as CoreStrings
import res.AppStrings
import app.routes.AppDatabase
import app.routes.TrackStorage as HorizontalAlign
import app.routes.RouteStore
import app.routes.RouteStore as RoutingEngine
import app.routes.WaypointDatabase
import app.util.ExceptionMessages as ErrorFormatter
import app.util.FileViewer
import app.util.FragmentNavigator
import app.util.Logger
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.ExportFileUtils
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.MapAppUtils
import app.util.StringUtils as TextFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

internal class ExportViewModel : ViewModel() {
    /**
     * Type 0 exports waypoints from resolveItems, and types 2, 3, 10 and 11 go through
     * pickExporter. Any other value gets an empty format list and no exporter, so nothing is
     * written and nothing is shown.
     */
    var type: Int = 0
    /**
     * For types other than 0, a null value means nothing is exported and getTitle reports nothing
     * selected.
     */
    var selectedIds: LongArray? = null
    var format: ExportFileUtils.ExportFormat = ExportFileUtils.ExportFormat.GPX
    var toDownloads: Boolean = false

    /**
     * When this list is not empty, resolveItems returns it read as a list of WaypointCap instead
     * of loading selectedIds.
     */
    val pendingItems = arrayListOf<Any>()

    val availableFormats: List<ExportFileUtils.ExportFormat>
        get() = when (type) {
            0 -> if (toDownloads) WaypointDatabase.factory.getExportFormats()
                 else arrayListOf<ExportFileUtils.ExportFormat>().apply {
                     addAll(WaypointDatabase.factory.getExportFormats())
                     add(ExportFileUtils.ExportFormat.TEXT)
                 }
            2, 3 -> listOf(
                ExportFileUtils.ExportFormat.GPX,
                ExportFileUtils.ExportFormat.KML,
                ExportFileUtils.ExportFormat.KMZ
            )
            10 -> listOf(ExportFileUtils.ExportFormat.JSON, ExportFileUtils.ExportFormat.KML)
            11 -> listOf(ExportFileUtils.ExportFormat.KML)
            else -> emptyList()
        }

    /**
     * Both branches return at once and finish their work inside a coroutine, so the caller cannot
     * wait for the result or observe it.
     */
    fun export(activity: FragmentActivity, exportName: String) {
        if (toDownloads) {
            exportToFolder(activity, exportName)
        } else {
            exportAndShow(activity, exportName)
        }
    }

    @Suppress("DEPRECATION")
    private fun exportToFolder(activity: FragmentActivity, exportName: String) {
        val ctx = activity.applicationContext
        // Types 0 and 11, and any other value, fall back to the waypoints folder.
        val outputFolder = when (type) {
            2 -> MapAppUtils.getTracksDir(ctx)
            3 -> MapAppUtils.getRoutesDir(ctx)
            10 -> MapAppUtils.getShapesDir(ctx)
            else -> MapAppUtils.getWaypointsDir(ctx)
        }
        // The IO block does all file work and returns an ExportResult, which the code after it
        // reads on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val exportResult = withContext(Dispatchers.IO) {
                val r = ExportResult()
                if (type == 0) {
                    try {
                        val items = resolveItems(ctx)
                        // A null or empty item list leaves r empty, so the user sees no fragment
                        // and no message.
                        if (!items.isNullOrEmpty()) {
                            val file = (WaypointDatabase.factory.getInstance(ctx) as WaypointDatabase)
                                .exportWaypoints(ctx, format, outputFolder, exportName, items)
                            // MediaStore.Downloads and RELATIVE_PATH exist only from API 29, so
                            // older versions keep just the file written into outputFolder.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                r.uri = insertIntoDownloads(ctx, file)
                            }
                            r.file = file
                        }
                    } catch (e: Exception) {
                        Logger.logError(e)
                        // Exceptions are caught inside the IO block, so they reach the main thread
                        // as data instead of cancelling the coroutine.
                        r.error = e
                    }
                } else {
                    val exporter = pickExporter(ctx, type)
                    if (exporter != null) {
                        try {
                            // Read once into a local, so the null check and the export call see
                            // the same array.
                            val ids = selectedIds
                            if (ids != null) {
                                val file = exporter.export(ctx, format, outputFolder, exportName, ids)
                                // A null file from the exporter, like missing ids, ends with an
                                // empty result and no message.
                                if (file != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        r.uri = insertIntoDownloads(ctx, file)
                                    }
                                    r.file = file
                                }
                            }
                        } catch (e: Exception) {
                            Logger.logError(e)
                            r.error = e
                        }
                    }
                }
                r
            }

            val fileUri = exportResult.uri
            // Note: On API < 29, exportResult.uri is null, but exportResult.file is populated.

            if (fileUri != null) {
                // The fragment always reads the uri under "furi". Only this branch can also pass
                // the on-disk path as "cPath", since here MediaStore returned a uri.
                val frg = FileUriFragment()
                val b = Bundle()
                b.putParcelable("furi", fileUri)
                if (exportResult.file != null) {
                    b.putString("cPath", exportResult.file!!.absolutePath)
                }
                frg.arguments = b
                FragmentNavigator.showFragment(activity, frg)
            } else if (exportResult.file != null) {
                // URI is null but the file exists: pass the file URI directly as fallback
                val frg = FileUriFragment()
                val b = Bundle()
                b.putParcelable("furi", android.net.Uri.fromFile(exportResult.file!!))
                frg.arguments = b
                FragmentNavigator.showFragment(activity, frg)
            } else if (exportResult.error != null) {
                showError(ctx, exportResult.error!!)
            }
        }
    }

    private fun exportAndShow(activity: Activity, exportName: String) {
        // For every type, this path writes into the single folder from FileViewer.getExportDir and
        // opens the file in place rather than publishing it.
        val outputFolder = FileViewer.getExportDir(activity)
        if (type == 0) {
            CoroutineScope(Dispatchers.Main).launch {
                val exportResult = withContext(Dispatchers.IO) {
                    val r = ExportResult()
                    try {
                        val items = resolveItems(activity)
                        if (!items.isNullOrEmpty()) {
                            val f = WaypointDatabase.factory
                            val db = f.getInstance(activity) as WaypointDatabase
                            // TEXT writes no file: exportText returns the content as a string,
                            // which is shared below instead of opened.
                            when (format) {
                                ExportFileUtils.ExportFormat.TEXT -> r.text = f.exportText(activity, items)
                                else -> r.file = db.exportWaypoints(activity, format, outputFolder, exportName, items)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.logError(e)
                        r.error = e
                    }
                    r
                }
                val file = exportResult.file
                val text = exportResult.text
                val e = exportResult.error
                // A blank file name falls back to the generic items label. Otherwise the trimmed
                // name is used, so " trip.gpx" becomes "trip.gpx".
                if (file != null) {
                    val description = if (file.name.isBlank()) activity.getString(AppStrings.items)
                        else file.name.trim()
                    FileViewer.openFile(activity, file, null, description)
                } else if (text != null) {
                    // The share title joins the app name, ": " and the text-export label into one
                    // string.
                    val title = TextFormatter.format(
                        activity.getString(CoreStrings.appName), ": ",
                        TextFormatter.getString(activity, AppResourceIdsE.textExport)
                    )
                    ExportFileUtils.shareText(activity, "", title, text)
                } else if (e != null) {
                    showError(activity, e)
                }
            }
        } else {
            // The exporter is looked up on the calling thread before any coroutine starts. A null
            // exporter means no coroutine runs and no feedback is given.
            val exporter = pickExporter(activity, type)
            if (exporter != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    // The exception leaves withContext through this captured var because the
                    // block's value is the file. It is copied to err below so the null check can
                    // smart-cast.
                    var error: Exception? = null
                    val file = withContext(Dispatchers.IO) {
                        val ids = selectedIds
                        try {
                            if (ids != null) {
                                exporter.export(activity, format, outputFolder, exportName, ids)
                            } else null
                        } catch (e: Exception) {
                            Logger.logError(e)
                            error = e
                            null
                        }
                    }
                    val err = error
                    if (file != null) {
                        val description = if (file.name.isBlank()) getDescription(activity)
                            else file.name.trim()
                        FileViewer.openFile(activity, file, null, description)
                    } else if (err != null) {
                        showError(activity, err)
                    }
                }
            }
        }
    }

    // Copies the exported file into the public Downloads collection
    private fun insertIntoDownloads(context: Context, file: File): Uri? {
        // The row goes on the primary external volume under Downloads/<app name>. IS_PENDING set
        // to 1 keeps the row hidden from other apps while its bytes are written.
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(CoreStrings.appName)
        val contentValues = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }

        val resolver = context.contentResolver
        val uri = resolver.insert(collection, contentValues)

        if (uri != null) {
            // readBytes loads the whole file into memory before it is written to the new row. use
            // closes the descriptor afterwards.
            resolver.openFileDescriptor(uri, "w").use { pfd ->
                ParcelFileDescriptor.AutoCloseOutputStream(pfd).write(file.readBytes())
            }
            // Resetting IS_PENDING to 0 publishes the finished row. If insert returned null, both
            // writes are skipped and null is returned, which sends exportToFolder to its file-uri
            // fallback.
            contentValues.clear()
            contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
        }
        return uri
    }

    // Pending items take precedence over the selected ids
    private fun resolveItems(context: Context): List<WaypointCap>? {
        // A null from getWaypointsByIds is passed through. The export paths treat null and empty
        // alike, while getTitle treats only null as nothing selected.
        return if (pendingItems.isNotEmpty()) pendingItems as List<WaypointCap>
            else (WaypointDatabase.factory.getInstance(context) as WaypointDatabase)
                .getWaypointsByIds(selectedIds)
    }

    private fun pickExporter(context: Context, type: Int): FileExporter? {
        // Maps types 2, 3, 10 and 11 to store singletons cast to FileExporter. Type 0 and unknown
        // types get null.
        return when (type) {
            2 -> AppDatabase.getInstance(context) as FileExporter
            3 -> RouteStore.getInstance(context) as FileExporter
            10 -> HorizontalAlign.getInstance(context) as FileExporter
            11 -> RoutingEngine.getInstance(context) as FileExporter
            else -> null
        }
    }

    private fun showError(context: Context, e: Exception) {
        // The context may be the application context, which is what exportToFolder passes in.
        Toast.makeText(context, ErrorFormatter.format(e, context), Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs the store lookups synchronously on the calling thread. A branch returns a label only
     * when ids are set, and for types 2, 3 and 11 only when the lookup is also non-null; otherwise
     * it falls through to the nothing-selected text.
     */
    fun getTitle(ctx: Context): String {
        if (type != 0) {
            when (type) {
                2 -> {
                    val ids = selectedIds
                    if (ids != null) {
                        val l = (AppDatabase.getInstance(ctx) as AppDatabase).getTracksByIds(ids)
                        if (null != l)
                            return ExportFileUtils.buildItemsLabel(ctx.getString(AppStrings.tracks), ctx.getString(AppResourceIdsE.track), l)
                    }
                }
                3 -> {
                    val ids = selectedIds
                    if (ids != null) {
                        val l = (RouteStore.getInstance(ctx) as RouteStore).getRoutesByIdArray(ids)
                        if (null != l)
                            return ExportFileUtils.buildItemsLabel(ctx.getString(AppStrings.routes), ctx.getString(AppResourceIdsE.route), l)
                    }
                }
                10 -> {
                    val ids = selectedIds
                    if (null != ids) {
                        val l = (HorizontalAlign.getInstance(ctx) as HorizontalAlign).getTrackInfos(ids)
                        return ExportFileUtils.buildItemsLabel(ctx.getString(AppResourceIdsE.shapes), ctx.getString(AppResourceIdsE.shape), l)
                    }
                }
                11 -> {
                    val ids = selectedIds
                    if (null != ids) {
                        // Type 11 passes all ids as one list to findRoute and labels the single
                        // route it finds, using the same string for both label arguments.
                        val route = (RoutingEngine.getInstance(ctx) as RoutingEngine).findRoute(ids.toList())
                        if (null != route)
                            return ExportFileUtils.buildItemsLabel(ctx.getString(AppResourceIdsE.routingResult), ctx.getString(AppResourceIdsE.routingResult), listOf(route))
                    }
                }
            }
            return ctx.getString(AppStrings.nothingSelected)
        } else {
            // Reuses resolveItems, so pending items take priority here too. An empty list still
            // reaches buildItemsLabel.
            val list = resolveItems(ctx)
            if (list == null) return ctx.getString(AppStrings.nothingSelected)
            return ExportFileUtils.buildItemsLabel(ctx.getString(AppStrings.items), ctx.getString(AppResourceIdsE.item), list)
        }
    }

    fun getDescription(ctx: Context): String {
        // The per-type noun is inserted into either the save-to-Downloads title or the export
        // title. Unknown types use the generic objects noun.
        val typeText = when (type) {
            2 -> ctx.getString(AppStrings.tracks)
            0 -> ctx.getString(AppStrings.items)
            3 -> ctx.getString(AppStrings.routes)
            10 -> ctx.getString(AppResourceIdsE.shapes)
            11 -> ctx.getString(AppResourceIdsE.routingResult)
            else -> ctx.getString(AppResourceIdsE.objects)
        }
        return if (toDownloads) ctx.getString(AppResourceIdsE.saveToDownloadsTitle, typeText)
            else ctx.getString(AppResourceIdsE.exportTitle, typeText)
    }

    /**
     * Carries one run's outcome from the IO block to the main thread. exportAndShow sets at most
     * one of file, text and error, while exportToFolder can set both file and uri.
     */
    class ExportResult(
        var file: File? = null
    ) {
        var uri: Uri? = null
        var text: String? = null
        var error: Exception? = null
    }
}
