/*
 * Serves a read-only singleton handle on a city table that is rebuilt from a bundled CSV asset
 * whenever cities.db is missing or stamped with a lower version than MapAppSpecificsProvider
 * reports. Construction rebuilds the data into a side file, renames it over cities.db, and then
 * opens it through CitiesOpenHelper so the version gets stamped. The helper's onUpgrade reruns the
 * rebuild if it still finds an older stamp. If rebuilding fails, a stale file or an empty
 * in-memory table is served instead. The GPX export and the row count both read through
 * getDatabase.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.export.GpxExporter
import model.Waypoint
import app.util.ErrorLogger
import app.util.FileUtils
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * The asset-built file and the empty in-memory fallback share this schema, so queries against
 * cities work on either.
 */
private const val CREATE_CITIES = "CREATE TABLE cities (label TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, population INTEGER)"

/**
 * A wrapper for the internal city database.
 *
 */
class CitiesDatabase private constructor(context: Context) : DatabaseProvider {

    companion object : SingletonHolder<CitiesDatabase, Context>(::CitiesDatabase)

    private inner class CitiesOpenHelper(context: Context, version: Int) : SQLiteOpenHelper(context, "cities.db", null, version) {
        private val appContext: Context = context.applicationContext

        override fun onCreate(db: SQLiteDatabase) {}

        /**
         * Called when the stamped version is below the requested one. A failed rebuild is only
         * logged, and the helper still stamps the new version afterwards.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            when {
                oldVersion < newVersion -> {
                    try {
                        this@CitiesDatabase.copyDatabaseFromAssets(appContext)
                    } catch (e: IOException) {
                        ErrorLogger.logError(e)
                    }
                }
            }
        }
    }

    private val database: SQLiteDatabase

    init {
        val ctx = context.applicationContext
        val dbPath = context.getDatabasePath("cities.db")
        val srvc = MapAppSpecificsProvider.getInstance(ctx)
        // For example, a stored version of 3 against a provider version of 4 is stale, while 4
        // against 4 is not. The probe handle is closed by use before any replacement happens.
        val stale = !dbPath.exists() || SQLiteDatabase.openDatabase(dbPath.path, null, SQLiteDatabase.OPEN_READONLY)
            .use { it.version } < srvc.getVersion()
        var copied = !stale
        if (stale) {
            try {
                copyDatabaseFromAssets(ctx)
                copied = true
            } catch (e: IOException) {
                ErrorLogger.logError(e)
            }
        }

        // Without a usable copy the version is not stamped, so the copy is tried again on the next start.
        database = when {
            // A fresh copy still has version 0, so the helper calls the empty onCreate and then
            // stamps the provider's version, and the next start finds the file current.
            copied -> CitiesOpenHelper(ctx, srvc.getVersion()).readableDatabase
            dbPath.exists() -> SQLiteDatabase.openDatabase(dbPath.path, null, SQLiteDatabase.OPEN_READONLY)
            else -> SQLiteDatabase.create(null).apply {
                execSQL(CREATE_CITIES)
            }
        }
    }

    /**
     * Builds the database from the asset `cities.csv` (a header line, then `label,lat,lon,population`) in a
     * side file that then replaces `cities.db`.
     */
    @Throws(IOException::class)
    private fun copyDatabaseFromAssets(context: Context) {
        val fromAssets: InputStream = context.assets.open("cities.csv")
        val destFile = context.getDatabasePath("cities.db")
        val tmpFile = File(destFile.parentFile, "cities.db.tmp")
        destFile.parentFile?.mkdirs()
        tmpFile.delete()

        SQLiteDatabase.openOrCreateDatabase(tmpFile, null).use { db ->
            db.execSQL(CREATE_CITIES)
            // All inserts run in one transaction. A line that fails to parse throws before
            // setTransactionSuccessful, so endTransaction rolls everything back, the rename below
            // is never reached, and cities.db stays untouched.
            db.beginTransaction()
            try {
                fromAssets.bufferedReader().useLines { lines ->
                    lines.drop(1).filter { it.isNotBlank() }.forEach { line ->
                        val f = line.split(',')
                        db.execSQL(
                            "INSERT INTO cities (label, lat, lon, population) VALUES (?, ?, ?, ?)",
                            arrayOf(f[0].trim(), f[1].trim().toDouble(), f[2].trim().toDouble(), f[3].trim().toLong())
                        )
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        if (!tmpFile.renameTo(destFile)) throw IOException("Can't replace $destFile")
    }

    override fun getDatabase(): SQLiteDatabase {
        return database
    }

    /**
     * Export all records to a gpx file.
     *
     * @param ctx the context to use.
     * @param toDir the target dir of the resulting file.
     * @return the [File] the cities data was exported to.
     */
    fun exportCitiesGpx(ctx: Context, toDir: File): File {
        val waypoints = mutableListOf<Waypoint>()

        val n = ctx.packageName
        // A package name a.b gives the file a.b_cities.gpx inside toDir.
        val fileName = "${n}_cities.gpx"
        val destFile = File(toDir, fileName)

        // Reads every row, so the columns from getColumns must include label, lat and lon. Each
        // row becomes a Waypoint in cursor order, with -1 as its fourth value.
        val cursor = getDatabase().query("cities", CitySearchProvider.getColumns(), null, null, null, null, null)
        cursor.use {
            while (it.moveToNext()) {
                val lon = it.getDouble(it.getColumnIndex("lon"))
                val lat = it.getDouble(it.getColumnIndex("lat"))
                val name = it.getString(it.getColumnIndex("label"))
                waypoints.add(Waypoint(name, lat, lon, -1L))
            }
        }
        val mt = ctx.getString(R.string.email_gpx_msg)
        return GpxExporter(mt).export(ctx, destFile, waypoints, fileName)
    }

    fun getCityCount(): Long {
        return try {
            // Returns -1 on any failure, after logging, so callers can tell an error apart from an
            // empty table's 0.
            getDatabase().compileStatement("SELECT COUNT(*) FROM cities").use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            -1
        }
    }
}
