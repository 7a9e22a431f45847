package com.miberen.mapapp

import res.AppStrings as StringRes
import model.WaypointRecord
import app.util.RouteMetrics as CoordFormatter
import app.util.DateTimeFormatHelper
import app.util.FileUtils
import app.util.MimeTypes
import app.util.logError
import app.util.userMessage

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast

import java.util.Locale

/**
 * Helper for exporting and importing data to KML, GPX, JSON and so on.
 *
 */
object ExportFileUtils {

    enum class ExportFormat {
        GPX, KML, KMZ, TCX, TEXT, CSV, JSON, MIBEREN_SYNC_JSON, MIBEREN_WAYPOINT, PDF;
    }

    /**
     * Appends or replaces an appropriate filename extension such as .gpx, .kml, .json or .csv
     * to the given filename.
     *
     * @param fileName the filename
     * @param format the format
     */
    fun withExtension(fileName: String, format: ExportFormat): String {
        // Extensions are compared without the dot, e.g. "track.txt" with GPX gives "track" +
        // ".gpx". "a.gpx" stays unchanged, and "a" becomes "a.gpx".
        var filename = fileName
        val fileExtension: String? = FileUtils.getExtension(filename)
        val extension = getExtension(format)
        filename = if (fileExtension == null) {
            filename + extension
        } else {
            // The comparison is case-sensitive, so "a.GPX" becomes "a.gpx".
            if (!extension.endsWith(fileExtension)) {
                // The extra 1 also removes the dot before the old extension.
                filename = filename.substring(0, filename.length - fileExtension.length - 1)
                filename + extension
            } else {
                filename
            }
        }
        return filename
    }

    /**
     * Build link to be shown in Google Maps based on the given location.
     *
     * @param l the location
     * @return The generated link.
     */
    fun buildMapsLink(l: Location): String {
        val coordFormatter = CoordFormatter
        // The query is "lat,lon", in that order.
        return "https://maps.google.com/maps?q=" + coordFormatter.format(l.latitude) + "," + coordFormatter.format(l.longitude)
    }

    /**
     * Builds an item label based on the given item list.
     *
     * @param objName object name used if the generated label is blank
     * @param objNamePlural plural object name used unless there is exactly one element
     * @param items the list of waypoints
     * @return the generated item label
     */
    fun buildItemsLabel(objName: String, objNamePlural: String, items: List<WaypointRecord>): String {
        // A single item uses its own label. Otherwise the label is count_plural_timestamp, and an
        // empty list gives "0_...".
        val label = if (items.size == 1) {
            items[0].label()
        } else {
            "${items.size}_${objNamePlural}_${DateTimeFormatHelper.timestamp()}"
        }
        // Only a non-blank label is sanitized. The fallback is built from objName and a timestamp.
        return if (label.isBlank())
            objName + "_" + DateTimeFormatHelper.timestamp()
        else
            FileUtils.sanitizeFileName(label)
    }

    /**
     * Build an title for the waypoint collection exported in the given format.
     *
     * @param format the format, used fot the extension
     * @param objName object name used if the generated label is blank
     * @param objNamePlural plural object name used unless there is exactly one element
     * @param items list of waypoints
     * @return the title including the extension
     */
    fun buildTitle(format: ExportFormat, objName: String, objNamePlural: String, items: List<WaypointRecord>): String {
        val extension = getExtension(format)
        // An empty list gives "Empty" plus the extension, without calling buildItemsLabel.
        return if (items.isEmpty()) "Empty$extension"
        else {
            val label = buildItemsLabel(objName, objNamePlural, items)
            // Prevents a doubled extension when the item label already ends with it.
            if (!label.endsWith(extension)) "$label$extension" else label
        }
    }

    /**
     * Get the extension such as .gpx, .kml, .json or .csv for the given export format.
     *
     * @param format the export format
     */
    fun getExtension(format: ExportFormat): String {
        // TCX has no branch here and reaches the exception.
        return when (format) {
            ExportFormat.GPX -> ".gpx"
            ExportFormat.KML -> ".kml"
            ExportFormat.KMZ -> ".kmz"
            ExportFormat.TEXT -> ".txt"
            ExportFormat.CSV -> ".csv"
            ExportFormat.MIBEREN_SYNC_JSON -> ".atlsyncjson"
            ExportFormat.MIBEREN_WAYPOINT -> ".atlwpz"
            ExportFormat.JSON -> ".json"
            ExportFormat.PDF -> ".pdf"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    /**
     * Check, if the given file can be opened in this app.
     *
     * @param ctx the Context
     * @param uri the file to check
     * @return detected format or null if not supported
     */
    fun detectFormat(ctx: Context, uri: Uri?): ExportFormat? {
        if (uri == null) return null

        var fileName: String? = null
        try {
            // The path of a content URI need not contain a file name, so the display name is
            // queried instead.
            if ("content" == uri.scheme) {
                ctx.contentResolver.query(uri, null, null, null, null).use { cursor ->
                    if (cursor?.moveToFirst() == true) {
                        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (idx != -1) fileName = cursor.getString(idx)
                    }
                }
            } else {
                fileName = uri.path
            }
        } catch (e: Exception) {
            logError(e)
            return null
        }

        return try {
            val ext = FileUtils.getExtension(fileName) ?: return null
            // Locale.ROOT keeps lowercasing independent of the device locale, so "GPX" matches in
            // every locale.
            when (ext.lowercase(Locale.ROOT)) {
                "gpx" -> ExportFormat.GPX
                "kml" -> ExportFormat.KML
                "kmz" -> ExportFormat.KMZ
                "tcx" -> ExportFormat.TCX
                "csv" -> ExportFormat.CSV
                "atlwpz" -> ExportFormat.MIBEREN_WAYPOINT
                else -> {
                    null
                }
            }
        } catch (e: java.lang.Exception) {
            logError(e)
            null
        }
    }

    /**
     * Get the format name for the given format.
     *
     * @param ctx the Context
     * @param format the export format
     * @return the format name
     */
    fun getFormatName(ctx: Context, format: ExportFormat): String {
        return when (format) {
            ExportFormat.GPX -> "GPX"
            ExportFormat.KML -> "KML"
            ExportFormat.KMZ -> "KMZ"
            // Only the plain-text name is localized. The other names are fixed strings.
            ExportFormat.TEXT -> ctx.getString(StringRes.plainText)
            ExportFormat.CSV -> "CSV"
            ExportFormat.MIBEREN_SYNC_JSON -> "MIBEREN Sync JSON"
            ExportFormat.MIBEREN_WAYPOINT -> "MIBEREN Waypoint"
            ExportFormat.JSON -> "JSON"
            ExportFormat.PDF -> "PDF"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    fun canOpenUri(ctx: Context, uri: Uri): Boolean {
        return false
    }

    /**
     * Check, if there is an activity able to share a file with the mime type of the given path.
     *
     * @param ctx the Context
     * @param fPath the full path to the file
     */
    fun canShareFile(ctx: Context, fPath: String): Boolean {
        // An unknown mime type returns false without querying the package manager.
        val mimeType = MimeTypes.getMimeTypeForPath(fPath) ?: return false
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType
        val pm = ctx.packageManager
        // True if at least one installed activity handles ACTION_SEND for this mime type.
        return intent.resolveActivityInfo(pm, 0) != null
    }

    /**
     * Start some app to view the given file.
     *
     * @param ctx the Context
     * @param uri the URI of the file
     */
    fun viewFile(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "file/*")
        // NEW_TASK allows starting from a non-Activity context. The read grant lets the viewer
        // open content URIs.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A missing viewer is reported to the user and logged instead of crashing.
            val msg = e.userMessage()
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            logError(e)
        }
    }

    /**
     * Offer the given text for sharing. A chooser is shown, so the user
     * can send the info as email or apply it in some other way.
     *
     * @param ctx the context
     * @param chooserTitle the chooser title
     * @param subject the subject
     * @param text the text to share.
     */
    fun shareText(ctx: Context, chooserTitle: String, subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        // The chooser always appears, even when a default app exists for text/plain.
        ctx.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    /**
     * Share the file referenced by `uri`.
     *
     * @param ctx the Context
     * @param uri the URI of the file to share
     * @param chooserTitle the chooser title
     */
    fun shareFile(ctx: Context, uri: Uri, chooserTitle: String) {
        shareFileWithText(ctx, uri, chooserTitle, null, null, MimeTypes.getMimeType(ctx, uri))
    }

    /**
     * Share a file and optionally send some text with it.
     *
     * @param ctx the Context
     * @param uri the URI
     * @param chooserTitle the chooser title
     * @param subject the subject
     * @param text some text
     * @param mimeType the mime type
     */
    fun shareFileWithText(ctx: Context, uri: Uri, chooserTitle: String?, subject: String?, text: String?, mimeType: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        // The grant lets the receiver read the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = mimeType
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        // setDataAndType sets data and type together, since setting the type alone clears the
        // data.
        intent.setDataAndType(uri, mimeType)
        // ACTION_SEND receivers read the file from EXTRA_STREAM.
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        try {
            val chooserIntent = Intent.createChooser(intent, chooserTitle)
            // The grant is repeated on the chooser intent so the permission reaches the app the
            // user picks.
            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(chooserIntent)
        } catch (e: ActivityNotFoundException) {
            val msg = e.userMessage()
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            logError(e)
        }
    }
}
