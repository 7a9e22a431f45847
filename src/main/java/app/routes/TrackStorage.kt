/*
 * Stores drawn shapes as one header row in measurements, holding name, time, type and map centre
 * and zoom, plus one row per point in measurementpoints linked by m_id. Track objects are built
 * from both tables by getTrack, and ShapeFeature objects are converted to and from Track by save
 * and getFeature. saveTrack and delete wrap both tables in one transaction, so a shape is never
 * left half stored. export writes the shapes it finds as indented JSON or as KML routes. The
 * single instance comes from SingletonHolder and hands its database out through DatabaseProvider.
 */
package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.SingletonHolder
import app.export.KmlExportWriter
import com.miberen.mapapp.ExportFileUtils
import com.miberen.mapapp.ExportFileUtils.ExportFormat
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.R
import geo.BoundingBox
import geo.GeoPoint
import java.io.File
import model.Route
import model.RouteInfo
import model.TrackInfo
import org.json.JSONArray
import org.json.JSONObject
import model.Track
import shapes.ShapeFeature

/**
 * Saved measurements (paths and areas drawn on the map) in measurements.db, each with the map
 * centre and zoom it was drawn at.
 */
class TrackStorage private constructor(context: Context) : DatabaseProvider, FileExporter {

    companion object : SingletonHolder<TrackStorage, Context>(::TrackStorage)

    /**
     * Opened once at construction with the application context; onCreate builds both tables the
     * first time.
     */
    private val database: SQLiteDatabase = MeasurementDbHelper(context.applicationContext).writableDatabase

    override fun getDatabase() = database

    /** Stores the measurement with its points; returns the new id, -1 on failure. */
    fun saveTrack(track: Track): Long {
        // If a point insert throws, endTransaction runs without setTransactionSuccessful and the
        // header row is rolled back as well.
        database.beginTransaction()
        try {
            val info = track.info
            val id = database.insert("measurements", "name", ContentValues().apply {
                put("name", info.name)
                put("desc", info.description)
                put("time", info.time)
                put("type", track.type)
                put("lat", track.centerLat)
                put("lon", track.centerLon)
                put("zoom", track.zoom)
            })
            // Returning here still runs the finally block, which ends the transaction without
            // success, so nothing is committed.
            if (id == -1L) return -1L
            // One ContentValues is reused for every point: m_id is set once, and lat, lon and alt
            // are overwritten on each pass.
            val cv = ContentValues().apply { put("m_id", id) }
            track.points.forEach {
                cv.put("lat", it.latitude)
                cv.put("lon", it.longitude)
                cv.put("alt", it.alt)
                // Points go in list order; getTrack reads them back by _id ASC, and AUTOINCREMENT
                // ids rise, so the order is kept.
                database.insert("measurementpoints", "m_id", cv)
            }
            database.setTransactionSuccessful()
            return id
        } finally {
            database.endTransaction()
        }
    }

    fun getTrack(id: Long): Track? {
        val args = arrayOf(id.toString())
        val points = ArrayList<GeoPoint>()
        database.query("measurementpoints", arrayOf("lat", "lon", "alt"), "m_id=?", args, null, null, "_id ASC").use { c ->
            while (c.moveToNext()) points.add(GeoPoint(c.getDouble(0), c.getDouble(1), c.getFloat(2)))
        }
        // Without a header row the result is null, even though the point query above has already
        // run.
        return database.query(
            "measurements", arrayOf("_id", "name", "desc", "time", "type", "lat", "lon", "zoom"),
            "_id=?", args, null, null, null
        ).use { c ->
            if (!c.moveToFirst()) null
            else Track(
                c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4),
                c.getDouble(5), c.getDouble(6), c.getInt(7), points
            )
        }
    }

    /** Stores [shape] under [name]; without a map view to go with it, zoom -1 means "fit the shape". Returns the id, -1 on failure. */
    fun save(shape: ShapeFeature, name: String, desc: String?): Long {
        // The shape is stored with the centre of its bounding box and zoom -1.
        val center = shape.boundingBox.center()
        return saveTrack(Track(-1L, name, desc, System.currentTimeMillis(), shape.type.code, center.latitude, center.longitude, -1, shape.points))
    }

    /** The stored shape [id], null if there is none. */
    fun getFeature(ctx: Context, id: Long): ShapeFeature? = getTrack(id)?.let { t ->
        ShapeFeature(Track.RouteType.entries.firstOrNull { it.code == t.type } ?: Track.RouteType.PATH, t.points, t.info.name)
    }

    /** The infos of the stored shapes among [ids]. */
    fun getTrackInfos(ids: LongArray): List<TrackInfo> = ids.toList().mapNotNull { getTrack(it)?.info }

    /** Writes the shapes among [exportItemIds] as JSON (with their map view) or as KML lines; null when none exists. */
    override fun export(ctx: Context, exportFormat: ExportFormat, out: File, title: String?, exportItemIds: LongArray): File? {
        // Ids with no stored shape are skipped; if none is found, null is returned before any
        // folder or file is made.
        val shapes = exportItemIds.toList().mapNotNull { getTrack(it) }
        if (shapes.isEmpty()) return null
        // A given title only gets the format's extension; without one, the name is built from the
        // shapes' infos.
        val file = File(out.apply { mkdirs() }, title?.let { ExportFileUtils.withExtension(it, exportFormat) }
            ?: ExportFileUtils.buildTitle(exportFormat, ctx.getString(R.string.shape), ctx.getString(R.string.shapes), shapes.map { it.info }))
        // Only JSON and KML are written; any other format throws after the folder has been
        // created.
        when (exportFormat) {
            // Each point becomes a [lat, lon, alt] array, and toString(2) indents the output by
            // two spaces.
            ExportFormat.JSON -> file.writeText(JSONObject().put("shapes", JSONArray(shapes.map { shape ->
                JSONObject().put("name", shape.info.name).put("desc", shape.info.description).put("time", shape.info.time)
                    .put("type", shape.type).put("lat", shape.centerLat).put("lon", shape.centerLon).put("zoom", shape.zoom)
                    .put("points", JSONArray(shape.points.map { JSONArray().put(it.latitude).put(it.longitude).put(it.alt.toDouble()) }))
            })).toString(2))
            // Each shape becomes a Route whose box is computed from its points.
            ExportFormat.KML -> KmlExportWriter().export(ctx, file, shapes.map { shape ->
                Route(RouteInfo(shape.info.id, shape.info.name).apply { desc = shape.info.description },
                    BoundingBox.fromPoints(shape.points), shape.points)
            }, title)
            else -> throw IllegalArgumentException("Shapes cannot be written as $exportFormat")
        }
        return file
    }

    /** All stored measurements, newest first. */
    fun getAll(): List<Track> {
        // The ids are read first and then each shape is loaded by getTrack, so n shapes cost 2n+1
        // queries.
        val ids = database.query("measurements", arrayOf("_id"), null, null, null, null, "time DESC").use { c ->
            LongArray(c.count) { c.moveToPosition(it); c.getLong(0) }
        }
        return ids.toList().mapNotNull { getTrack(it) }
    }

    fun delete(id: Long) {
        val args = arrayOf(id.toString())
        database.beginTransaction()
        try {
            database.delete("measurementpoints", "m_id=?", args)
            // Points are deleted before the header, inside one transaction; an unknown id deletes
            // nothing and gives no error.
            database.delete("measurements", "_id=?", args)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Counts only header rows, one per shape, whatever its number of points.
     */
    fun count(): Long = database.compileStatement("SELECT COUNT(_id) FROM measurements").use { it.simpleQueryForLong() }

    private class MeasurementDbHelper(context: Context) : SQLiteOpenHelper(context, "measurements.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // type defaults to 0, and zoom may hold -1 for shapes stored through save.
            db.execSQL("CREATE TABLE IF NOT EXISTS measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,desc TEXT,time INTEGER,type INTEGER DEFAULT 0,lat DOUBLE,lon DOUBLE,zoom INTEGER);")
            // m_id has no foreign key, so only saveTrack and delete keep the two tables in step.
            db.execSQL("CREATE TABLE IF NOT EXISTS measurementpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,m_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
