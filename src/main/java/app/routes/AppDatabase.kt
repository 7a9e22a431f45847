package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.text.format.DateFormat
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.R
import com.miberen.mapapp.SingletonHolder
import app.export.GpxExportWriter
import app.export.KmlTrackExporter
import app.export.KmzExportWriter
import com.miberen.mapapp.ExportFileUtils
import com.miberen.mapapp.ExportFileUtils.ExportFormat
import com.miberen.mapapp.FileExporter
import geo.BoundingBox
import geo.GeoPoint
import java.io.File
import model.Route
import model.RouteInfo
import model.Track
import model.ElevationLocation
import model.TrackInfo

/**
 * Recorded tracks in tracks.db: one row per track, its points, and the segments that end where
 * recording was paused. The track being recorded is the live track [LIVE_TRACK_ID] until
 * [saveTrack] copies it into a stored track. Listeners hear of new tracks through onItemFinished.
 */
class AppDatabase private constructor(context: Context) : DatabaseProvider, com.miberen.mapapp.TrackingService.TrackStore,
    FileExporter {

    companion object : SingletonHolder<AppDatabase, Context>(::AppDatabase) {
        const val LIVE_TRACK_ID = 64558L

        private val TRACK_COLUMNS = arrayOf("_id", "name", "desc", "activity", "time", "length", "duration", "paused")

        val factory get() = this

        /** The search terms first offered for a nearby search, by group. */
        private val DEFAULT_SEARCH_GROUPS = linkedMapOf(
            "Food and drink" to listOf("cafe", "restaurant", "pub"),
            "Outdoors" to listOf("hut", "campsite", "lookout", "track"),
            "Services" to listOf("fuel", "supermarket", "pharmacy", "toilets"),
        )

        private fun createSearchGroups(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS search_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,grp TEXT NOT NULL,term TEXT NOT NULL);")
            DEFAULT_SEARCH_GROUPS.forEach { (grp, terms) ->
                terms.forEach { db.execSQL("INSERT INTO search_groups (grp,term) VALUES (?,?)", arrayOf(grp, it)) }
            }
        }
    }

    /** The same store under the name the live-track readers use. */
    object TrackDatabaseFactory {
        fun getInstance(ctx: Context) = AppDatabase.getInstance(ctx)
    }

    private val appContext: Context = context.applicationContext
    private val database: SQLiteDatabase = TrackDbHelper(appContext).writableDatabase
    private val listeners = ArrayList<ExportListener>()

    override fun getDatabase() = database

    fun addListener(listener: ExportListener) {
        synchronized(listeners) { if (!listeners.contains(listener)) listeners.add(listener) }
    }

    fun removeListener(listener: ExportListener): Boolean = synchronized(listeners) { listeners.remove(listener) }

    /** The search terms offered for a nearby search, by group title, in stored order. */
    fun loadGroups(): Map<String, List<String>> {
        val groups = LinkedHashMap<String, MutableList<String>>()
        database.query("search_groups", arrayOf("grp", "term"), null, null, null, null, "_id").use { c ->
            while (c.moveToNext()) groups.getOrPut(c.getString(0)) { ArrayList() }.add(c.getString(1))
        }
        return groups
    }

    private fun notifyChanged(vararg ids: Long) {
        val copy = synchronized(listeners) { ArrayList(listeners) }
        copy.forEach { it.onItemFinished(ExportListener.ExportItemType.TRACK, ids) }
    }

    private fun queryTracks(selection: String?, args: Array<String>?): List<TrackInfo> {
        val result = ArrayList<TrackInfo>()
        database.query("tracks", TRACK_COLUMNS, selection, args, null, null, "time ASC").use { c ->
            while (c.moveToNext()) result.add(readTrack(c))
        }
        return result
    }

    private fun readTrack(c: Cursor) = TrackInfo(c.getLong(0), c.getString(1)).apply {
        description = c.getString(2)
        activityName = c.getString(3)
        time = c.getLong(4)
        length = c.getDouble(5)
        duration = c.getLong(6)
        isPaused = c.getInt(7) != 0
    }

    fun getTrackInfo(id: Long): TrackInfo? = queryTracks("_id=?", arrayOf(id.toString())).firstOrNull()

    fun getTrack(id: Long) = getTrackInfo(id)

    /** The live track row, null before the first point was recorded. */
    fun getLiveTrack() = getTrackInfo(LIVE_TRACK_ID)

    /** The stored tracks among these ids, oldest first; the live track is left out. */
    fun getTrackInfos(ids: List<Long>): List<TrackInfo> {
        val wanted = ids.filter { it != LIVE_TRACK_ID }
        if (wanted.isEmpty()) return emptyList()
        return wanted.chunked(500).flatMap { chunk ->
            queryTracks("_id IN (${chunk.joinToString(",") { "?" }})", chunk.map { it.toString() }.toTypedArray())
        }.sortedBy { it.time }
    }

    fun getTracksByIds(ids: LongArray) = getTrackInfos(ids.toList())

    /** All stored tracks, newest first; the live track is left out. */
    fun getTracks(): List<TrackInfo> = queryTracks("_id<>?", arrayOf(LIVE_TRACK_ID.toString())).reversed()

    /** Deletes the tracks with their points and segments. */
    fun deleteTracks(ids: LongArray) {
        database.beginTransaction()
        try {
            ids.forEach { id ->
                val args = arrayOf(id.toString())
                database.delete("trackpoints", "track_id=?", args)
                database.delete("segments", "track_id=?", args)
                database.delete("tracks", "_id=?", args)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        notifyChanged(*ids)
    }

    fun queryTrackPoints(selection: String?, args: Array<String>?, orderBy: String?): List<GeoPoint> {
        val result = ArrayList<GeoPoint>()
        database.query("trackpoints", arrayOf("lat", "lon", "alt"), selection, args, null, null, orderBy ?: "_id ASC")
            .use { c -> while (c.moveToNext()) result.add(GeoPoint(c.getDouble(0), c.getDouble(1), c.getFloat(2))) }
        return result
    }

    /** The points of the track in recording order; null when it has none. */
    override fun getTrackPoints(trackId: Long): List<GeoPoint>? =
        queryTrackPoints("track_id=?", arrayOf(trackId.toString()), null).ifEmpty { null }

    /** The recorded fixes of the track (time, position, altitude, speed, accuracy) in recording order. */
    fun getTrackFixes(trackId: Long): ArrayList<ElevationLocation> = queryFixes("track_id=?", arrayOf(trackId.toString()))

    /** The recorded fixes of each closed (paused) segment of the track, in recording order. */
    fun getSegmentFixes(trackId: Long): List<ArrayList<ElevationLocation>> =
        segmentRanges(trackId).map { (first, last) -> queryFixes("track_id=? AND _id BETWEEN ? AND ?", arrayOf(trackId.toString(), first, last)) }

    private fun queryFixes(selection: String, args: Array<String>): ArrayList<ElevationLocation> {
        val result = ArrayList<ElevationLocation>()
        database.query(
            "trackpoints", arrayOf("lat", "lon", "alt", "time", "speed", "accuracy"),
            selection, args, null, null, "_id ASC"
        ).use { c ->
            while (c.moveToNext()) result.add(ElevationLocation("track").apply {
                latitude = c.getDouble(0)
                longitude = c.getDouble(1)
                altitude = c.getDouble(2)
                time = c.getLong(3)
                speed = c.getFloat(4)
                accuracy = c.getFloat(5)
            })
        }
        return result
    }

    /** Id of the last point of the track's closed segments, 0 when none is closed. */
    fun getMaxSegmentId(trackId: Long): Long =
        database.compileStatement("SELECT IFNULL(MAX(last_id),0) FROM segments WHERE track_id=?").use {
            it.bindLong(1, trackId)
            it.simpleQueryForLong()
        }

    /** The points of each closed (paused) segment of the track, in recording order. */
    fun getSegmentPoints(trackId: Long): List<List<GeoPoint>> =
        segmentRanges(trackId).map { (first, last) -> queryTrackPoints("track_id=? AND _id BETWEEN ? AND ?", arrayOf(trackId.toString(), first, last), null) }

    /** The first and last point ids of each closed segment of the track. */
    private fun segmentRanges(trackId: Long): List<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()
        database.query("segments", arrayOf("first_id", "last_id"), "track_id=?", arrayOf(trackId.toString()), null, null, "_id ASC").use { c ->
            while (c.moveToNext()) result.add(c.getLong(0).toString() to c.getLong(1).toString())
        }
        return result
    }

    /** True while an unsaved live recording holds points. */
    fun isAlternativeStyle(): Boolean =
        database.compileStatement("SELECT COUNT(_id) FROM trackpoints WHERE track_id=?").use {
            it.bindLong(1, LIVE_TRACK_ID)
            it.simpleQueryForLong() > 0
        }

    /** Appends a fix to the track (creating its row), resumes it if paused; returns the point id. */
    override fun addTrackPoint(trackId: Long, loc: Location): Long {
        database.beginTransaction()
        try {
            val last = database.rawQuery(
                "SELECT lat, lon FROM trackpoints WHERE track_id=? ORDER BY _id DESC LIMIT 1", arrayOf(trackId.toString())
            ).use { c -> if (c.moveToFirst()) GeoPoint(c.getDouble(0), c.getDouble(1)) else null }
            val info = getTrackInfo(trackId)
            if (info == null) {
                database.insert("tracks", "name", ContentValues().apply {
                    put("_id", trackId)
                    put("time", loc.time)
                })
            }
            val id = database.insert("trackpoints", "track_id", ContentValues().apply {
                put("track_id", trackId)
                put("lat", loc.latitude)
                put("lon", loc.longitude)
                put("alt", loc.altitude)
                put("time", loc.time)
                put("speed", loc.speed)
                put("accuracy", loc.accuracy)
            })
            // The first point after a pause starts a new segment: the gap to the last one is no leg.
            val added = if (last != null && info?.isPaused != true) distance(last, loc.latitude, loc.longitude) else 0.0
            database.execSQL(
                "UPDATE tracks SET length=length+?, paused=0 WHERE _id=?",
                arrayOf<Any>(added, trackId)
            )
            database.setTransactionSuccessful()
            return id
        } finally {
            database.endTransaction()
        }
    }

    /** Pauses the track: its points so far form a closed segment. */
    override fun pauseTrack(trackId: Long) {
        val args = arrayOf(trackId.toString())
        val first = getMaxSegmentId(trackId)
        val lastId = database.compileStatement("SELECT IFNULL(MAX(_id),0) FROM trackpoints WHERE track_id=?").use {
            it.bindLong(1, trackId)
            it.simpleQueryForLong()
        }
        if (lastId > first) {
            database.insert("segments", "track_id", ContentValues().apply {
                put("track_id", trackId)
                put("first_id", first + 1)
                put("last_id", lastId)
            })
        }
        database.update("tracks", ContentValues().apply { put("paused", 1) }, "_id=?", args)
    }

    /**
     * Stores the recording of track [liveId] as a new track named after its start time and empties
     * the live track. Returns the new id, or -1 when there was nothing recorded.
     */
    fun saveTrack(liveId: Long): Long {
        val live = getTrackInfo(liveId) ?: return -1L
        val liveArgs = arrayOf(liveId.toString())
        val newId: Long
        database.beginTransaction()
        try {
            val span = database.rawQuery(
                "SELECT MIN(time), MAX(time), COUNT(_id) FROM trackpoints WHERE track_id=?", liveArgs
            ).use { c -> if (c.moveToFirst() && c.getLong(2) > 0) c.getLong(0) to c.getLong(1) else null }
                ?: return -1L
            val name = appContext.getString(
                R.string.track_default_name, DateFormat.getDateFormat(appContext).format(span.first)
            )
            newId = database.insert("tracks", "name", ContentValues().apply {
                put("name", live.name ?: name)
                put("desc", live.description)
                put("activity", live.activityName)
                put("time", span.first)
                put("length", live.length)
                put("duration", span.second - span.first)
            })
            val moveArgs = arrayOf<Any>(newId, liveId)
            database.execSQL("UPDATE trackpoints SET track_id=? WHERE track_id=?", moveArgs)
            database.execSQL("UPDATE segments SET track_id=? WHERE track_id=?", moveArgs)
            database.delete("tracks", "_id=?", liveArgs)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        notifyChanged(newId)
        return newId
    }

    /**
     * Writes the stored tracks among [exportItemIds]: KML as timed gx:Tracks of the recorded fixes,
     * GPX as their lines, both a segment each where the recording was paused; KMZ as their lines. Null when none of the ids is a stored track.
     */
    override fun export(ctx: Context, exportFormat: ExportFormat, out: File, title: String?, exportItemIds: LongArray): File? {
        val infos = getTracksByIds(exportItemIds)
        if (infos.isEmpty()) return null
        val file = File(out.apply { mkdirs() }, title?.let { ExportFileUtils.withExtension(it, exportFormat) }
            ?: ExportFileUtils.buildTitle(exportFormat, ctx.getString(R.string.track), ctx.getString(R.string.tracks), infos))
        if (exportFormat == ExportFormat.KML) {
            val tracks = infos.map { info ->
                Track(info.id, info.name.orEmpty(), info.description.orEmpty(), info.time, Track.RouteType.PATH.code, 0.0, 0.0, -1, emptyList())
                    .also { it.info.length = info.length; it.info.duration = info.duration }
            }
            return KmlTrackExporter().export(ctx, file, tracks, title)
        }
        val lines = infos.mapNotNull { info ->
            getTrackPoints(info.id)?.let { pts ->
                Route(RouteInfo(info.id, info.name).apply { desc = info.description }, BoundingBox.fromPoints(pts), emptyList(), pts)
            }
        }
        val writer = when (exportFormat) {
            ExportFormat.GPX -> GpxExportWriter(ctx.getString(R.string.gpxCreator)) { getSegmentPoints(it.info.id) }
            ExportFormat.KMZ -> KmzExportWriter()
            else -> throw IllegalArgumentException("Tracks cannot be written as $exportFormat")
        }
        return writer.export(ctx, file, lines, title)
    }

    private fun distance(from: GeoPoint, lat: Double, lon: Double): Double {
        val out = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, lat, lon, out)
        return out[0].toDouble()
    }

    private class TrackDbHelper(context: Context) : SQLiteOpenHelper(context, "tracks.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,desc TEXT,activity TEXT,time INTEGER,length DOUBLE DEFAULT 0,duration INTEGER DEFAULT -1,paused INTEGER DEFAULT 0);")
            db.execSQL("CREATE TABLE IF NOT EXISTS trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,track_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE,time INTEGER,speed FLOAT,accuracy FLOAT);")
            db.execSQL("CREATE TABLE IF NOT EXISTS segments (_id INTEGER PRIMARY KEY AUTOINCREMENT,track_id INTEGER NOT NULL,first_id INTEGER,last_id INTEGER);")
            db.execSQL("CREATE INDEX tp_track_ids ON trackpoints(track_id)")
            createSearchGroups(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) createSearchGroups(db)
        }
    }
}
