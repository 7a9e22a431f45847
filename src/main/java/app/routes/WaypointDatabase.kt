package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.R
import com.miberen.mapapp.SingletonHolder
import app.export.GpxExporter
import app.export.KmlWaypointExporter
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ExportFileUtils
import com.miberen.mapapp.ExportFileUtils.ExportFormat
import model.Waypoint
import model.WaypointRecord
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The user's waypoints (and waypoint folders, itemType 1) with their photos in waypoints.db.
 * Listeners hear of deleted rows through onItemStarted and of added or changed rows through
 * onItemFinished.
 */
class WaypointDatabase private constructor(context: Context) : DatabaseProvider {

    companion object : SingletonHolder<WaypointDatabase, Context>(::WaypointDatabase) {
        private const val TAG = "WaypointDatabase"
        private const val VERSION = 1

        val factory get() = this

        /** The file formats waypoints are written in. */
        fun getExportFormats(): List<ExportFormat> = listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.JSON)

        /** The waypoints as shareable text: name, coordinates, description and a map link each. */
        fun exportText(ctx: Context, items: List<Waypoint>): String {
            val coords = CoordFormatFactory.formatterFromDefaults(ctx)
            return items.joinToString("\n\n") { wp ->
                listOfNotNull(
                    wp.name, coords.formatLocation(ctx, wp.location), wp.description?.takeIf { it.isNotBlank() },
                    ExportFileUtils.buildMapsLink(wp.location),
                ).joinToString("\n")
            }
        }

        private val WP_COLUMNS = arrayOf(
            "_id", "name", "desc", "lat", "lon", "alt", "hasAlt", "time", "icon", "category",
            "zoom", "pinned", "hidden", "iconCloudId",
        )
    }

    /** A photo attached to a waypoint. */
    class PhotoInfo(val id: Long, val waypointId: Long, val path: String, val time: Long)

    private val appContext: Context = context.applicationContext
    private val database: SQLiteDatabase = WaypointDbHelper(appContext).writableDatabase
    private val listeners = ArrayList<ExportListener>()

    override fun getDatabase() = database

    fun addListener(listener: ExportListener) {
        synchronized(listeners) { if (!listeners.contains(listener)) listeners.add(listener) }
    }

    fun removeListener(listener: ExportListener): Boolean = synchronized(listeners) { listeners.remove(listener) }

    private fun notifyChanged(vararg ids: Long) = onMain { it.onItemFinished(ExportListener.ExportItemType.WAYPOINT, ids) }

    private fun notifyDeleted(vararg ids: Long) = onMain { it.onItemStarted(ExportListener.ExportItemType.WAYPOINT, ids) }

    /** The listeners are screens: they hear of a change on the main thread, also when it was made on another. */
    private fun onMain(call: (ExportListener) -> Unit) {
        val copy = synchronized(listeners) { ArrayList(listeners) }
        if (Looper.myLooper() == Looper.getMainLooper()) copy.forEach(call)
        else Handler(Looper.getMainLooper()).post { copy.forEach(call) }
    }

    fun query(selection: String?, selectionArgs: Array<String>?, orderBy: String?, limit: String?): List<Waypoint> {
        val result = ArrayList<Waypoint>()
        database.query("waypoints", WP_COLUMNS, selection, selectionArgs, null, null, orderBy, limit).use { c ->
            while (c.moveToNext()) result.add(readWaypoint(c))
        }
        return result
    }

    fun queryWaypoints(selection: String?, selectionArgs: Array<String>?): List<Waypoint> =
        query(selection, selectionArgs, null, null)

    private fun readWaypoint(c: Cursor): Waypoint {
        val wp = Waypoint(
            c.getString(c.getColumnIndexOrThrow("name")),
            c.getDouble(c.getColumnIndexOrThrow("lat")),
            c.getDouble(c.getColumnIndexOrThrow("lon")),
            c.getLong(c.getColumnIndexOrThrow("time")),
            c.getInt(c.getColumnIndexOrThrow("zoom")),
        )
        wp.id = c.getLong(c.getColumnIndexOrThrow("_id"))
        if (c.getInt(c.getColumnIndexOrThrow("hasAlt")) != 0) {
            wp.altitude = c.getDouble(c.getColumnIndexOrThrow("alt")).toFloat()
        }
        wp.description = c.getString(c.getColumnIndexOrThrow("desc"))
        wp.category = c.getString(c.getColumnIndexOrThrow("category"))
        wp.icon = c.getInt(c.getColumnIndexOrThrow("icon"))
        wp.isPinned = c.getInt(c.getColumnIndexOrThrow("pinned")) != 0
        wp.isHidden = c.getInt(c.getColumnIndexOrThrow("hidden")) != 0
        wp.iconCloudId = c.getLong(c.getColumnIndexOrThrow("iconCloudId"))
        return wp
    }

    private fun toValues(wp: Waypoint) = ContentValues().apply {
        put("name", wp.name)
        put("desc", wp.description)
        put("lat", wp.latitude)
        put("lon", wp.longitude)
        put("alt", wp.altitude.toDouble())
        put("hasAlt", if (wp.hasAltitude()) 1 else 0)
        put("time", if (wp.time > 0) wp.time else System.currentTimeMillis())
        put("icon", wp.icon)
        put("category", wp.category)
        put("zoom", wp.zoomLevel)
        put("pinned", if (wp.isPinned) 1 else 0)
        put("hidden", if (wp.isHidden) 1 else 0)
        put("iconCloudId", wp.iconCloudId)
    }

    fun getWaypoint(id: Long): Waypoint? =
        query("_id=?", arrayOf(id.toString()), null, "1").firstOrNull()

    fun getById(id: Long) = getWaypoint(id)

    /** The stored state of the waypoint with this id, e.g. after an insert. */
    fun reload(id: Long) = getWaypoint(id)

    /** The stored waypoints among these ids, in the order of the ids; null for no ids. */
    /** The waypoints pinned to the map and not hidden. */
    fun getShownWaypoints(): List<Waypoint> = queryWaypoints("pinned = ? AND hidden = ?", arrayOf("1", "0"))

    fun getWaypointsByIds(ids: LongArray?): List<Waypoint>? {
        if (ids == null) return null
        val byId = HashMap<Long, Waypoint>()
        ids.toList().chunked(500).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            query("_id IN ($placeholders)", chunk.map { it.toString() }.toTypedArray(), null, null)
                .forEach { byId[it.id] = it }
        }
        return ids.toList().mapNotNull { byId[it] }
    }

    fun findByIds(ids: LongArray) = getWaypointsByIds(ids)

    fun loadByIds(ids: LongArray) = getWaypointsByIds(ids)

    /** The first of these ids that is stored. */
    fun findWaypoint(ids: List<Long>): Waypoint? = getWaypointsByIds(ids.toLongArray())?.firstOrNull()

    /** Number of waypoints, folders not counted; -1 on error. */
    fun getWaypointCount(): Long = try {
        database.compileStatement("SELECT COUNT(_id) FROM waypoints WHERE itemType=0").use { it.simpleQueryForLong() }
    } catch (e: Exception) {
        Log.e(TAG, "count", e)
        -1L
    }

    fun countWaypoints() = getWaypointCount()

    fun count() = getWaypointCount()

    /** Stores the waypoint as a new row and sets its id; -1 when the insert fails. */
    fun insertWaypoint(wp: Waypoint, notify: Boolean): Long {
        val id = database.insert("waypoints", "name", toValues(wp))
        if (id != -1L) {
            wp.id = id
            if (notify) notifyChanged(id)
        }
        return id
    }

    fun addWaypoint(wp: Waypoint, notify: Boolean) = insertWaypoint(wp, notify)

    /** The id of a stored waypoint with the same name and position, or of the newly inserted one. */
    fun insertOrFind(wp: Waypoint, notify: Boolean): Long {
        val found = query(
            "itemType=0 AND name=? AND lat=? AND lon=?",
            arrayOf(wp.name ?: "", wp.latitude.toString(), wp.longitude.toString()), null, "1"
        ).firstOrNull()
        return found?.id ?: insertWaypoint(wp, notify)
    }

    /** Inserts a new waypoint or updates the stored one; returns its id, -1 on failure. */
    fun saveWaypoint(wp: Waypoint): Long {
        if (wp.id == -1L) return insertWaypoint(wp, true)
        return if (update(wp.id, toValues(wp))) wp.id else -1L
    }

    fun update(id: Long, values: ContentValues): Boolean {
        val n = database.update("waypoints", values, "_id=?", arrayOf(id.toString()))
        if (n > 0) notifyChanged(id)
        return n > 0
    }

    fun updatePinnedState(wp: Waypoint) =
        update(wp.id, ContentValues().apply { put("pinned", if (wp.isPinned) 1 else 0) })

    fun updateHiddenState(wp: Waypoint) =
        update(wp.id, ContentValues().apply { put("hidden", if (wp.isHidden) 1 else 0) })

    /** Unselects every waypoint. */
    fun clearSelection() {
        database.update("waypoints", ContentValues().apply { put("selected", 0) }, "selected<>0", null)
    }

    /** Deletes the waypoint and its photo records. */
    fun delete(id: Long): Boolean {
        val args = arrayOf(id.toString())
        database.beginTransaction()
        val n = try {
            database.delete("photos", "wp_id=?", args)
            database.delete("waypoints", "_id=?", args).also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
        }
        if (n > 0) notifyDeleted(id)
        return n > 0
    }

    fun deleteWaypoint(id: Long) = delete(id)

    /**
     * "<baseName> <n>" with the lowest n from 1 not yet used by a waypoint name (ignoring case);
     * baseName itself if all up to 998 are taken.
     */
    fun createUniqueName(baseName: String): String {
        val names = HashSet<String>()
        database.query("waypoints", arrayOf("name"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { names.add(it.trim().lowercase(Locale.ROOT)) }
        }
        for (i in 1 until 999) {
            val candidate = "$baseName $i"
            if (!names.contains(candidate.lowercase(Locale.ROOT))) return candidate
        }
        return baseName
    }

    fun getUniqueName(baseName: String) = createUniqueName(baseName)

    /** A unique name for a waypoint nobody named, from prefix or the generic waypoint name. */
    fun getDefaultName(prefix: String): String =
        createUniqueName(prefix.ifBlank { appContext.getString(R.string.wp_default_name) })

    /** Photos of the waypoint, oldest first. */
    fun getPhotos(waypointId: Long): List<PhotoInfo> {
        val result = ArrayList<PhotoInfo>()
        database.query(
            "photos", arrayOf("_id", "wp_id", "path", "time"), "wp_id=?", arrayOf(waypointId.toString()),
            null, null, "time ASC, _id ASC"
        ).use { c ->
            while (c.moveToNext()) result.add(PhotoInfo(c.getLong(0), c.getLong(1), c.getString(2), c.getLong(3)))
        }
        return result
    }

    fun addPhoto(waypointId: Long, file: File): Long {
        val cv = ContentValues().apply {
            put("wp_id", waypointId)
            put("path", file.absolutePath)
            put("time", System.currentTimeMillis())
        }
        return database.insert("photos", "path", cv).also { if (it != -1L) notifyChanged(waypointId) }
    }

    /** Removes the photo records of the waypoint; the files stay. */
    fun deletePhotos(waypointId: Long): Int =
        database.delete("photos", "wp_id=?", arrayOf(waypointId.toString())).also {
            if (it > 0) notifyChanged(waypointId)
        }

    /** Writes [items] as [format] into [folder], named [name] (or after the items), and returns the file. */
    fun exportWaypoints(ctx: Context, format: ExportFormat, folder: File, name: String?, items: List<Waypoint>): File {
        val title = ExportFileUtils.buildTitle(
            format, ctx.getString(R.string.waypoints), ctx.getString(R.string.waypoints), items
        )
        val out = File(folder.apply { mkdirs() }, name?.let { ExportFileUtils.withExtension(it, format) } ?: title)
        return when (format) {
            ExportFormat.GPX -> GpxExporter(ctx.getString(R.string.gpxCreator)).export(ctx, out, items, name)
            ExportFormat.KML -> KmlWaypointExporter(ctx).export(ctx, out, items, name)
            ExportFormat.JSON -> out.apply { writeText(toJson(*WaypointRecord.getIds(items)).toString(2)) }
            else -> throw IllegalArgumentException("Waypoints cannot be written as $format")
        }
    }

    /** The rows of these waypoints with their photo paths, as {"version", "waypoints": [...]}. */
    fun toJson(vararg ids: Long): JSONObject {
        val array = JSONArray()
        getWaypointsByIds(ids)?.forEach { wp ->
            array.put(JSONObject().apply {
                put("id", wp.id)
                put("name", wp.name)
                put("desc", wp.description)
                put("lat", wp.latitude)
                put("lon", wp.longitude)
                if (wp.hasAltitude()) put("alt", wp.altitude.toDouble())
                put("time", wp.time)
                put("icon", wp.icon)
                put("category", wp.category)
                put("zoom", wp.zoomLevel)
                put("pinned", wp.isPinned)
                put("hidden", wp.isHidden)
                put("photos", JSONArray(getPhotos(wp.id).map { it.path }))
            })
        }
        return JSONObject().put("version", VERSION).put("waypoints", array)
    }

    private class WaypointDbHelper(context: Context) : SQLiteOpenHelper(context, "waypoints.db", null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,desc TEXT,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE DEFAULT 0,hasAlt INTEGER DEFAULT 0,time INTEGER,icon INTEGER DEFAULT 0,category TEXT,zoom INTEGER DEFAULT -1,pinned INTEGER DEFAULT 0,hidden INTEGER DEFAULT 0,selected INTEGER DEFAULT 0,iconCloudId INTEGER DEFAULT -1,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1);")
            db.execSQL("CREATE TABLE IF NOT EXISTS photos (_id INTEGER PRIMARY KEY AUTOINCREMENT,wp_id INTEGER NOT NULL,path TEXT NOT NULL,time INTEGER);")
            db.execSQL("CREATE INDEX photos_wp_ids ON photos(wp_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
