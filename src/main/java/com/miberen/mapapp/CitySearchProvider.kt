/*
 * Looks up cities whose label starts with the typed term in the "cities" table of a SQLite
 * database, and returns up to five matches as place results. The constructor fetches the database
 * handle once. If that fails, the error is logged and the handle stays null, so every later search
 * returns null instead of a list. A search trims and lowercases the term, runs a LIKE prefix
 * query, and copies each row's label and coordinates into a result.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import app.util.ErrorLogger
import location.search.PlaceResult
import location.search.SearchProvider
import geo.BoundingBox

/**
 * A simple implementation of the SearchProvider interface. It looks up cities by the start of
 * their label in a SQLite database.
 */
class CitySearchProvider(ctx: Context) : SearchProvider {

    companion object {
        private val COLUMNS = arrayOf("label", "lat", "lon")

        fun getColumns(): Array<String> {
            return COLUMNS
        }
    }

    private var database: SQLiteDatabase? = null

    init {
        try {
            database = CitiesDatabase.getInstance(ctx).getDatabase()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    private val available: Boolean = true

    override val isEnabled: Boolean
        get() = available

    override fun search(ctx: Context, searchTerm: String, mapviewBounds: BoundingBox, location: Location?): ArrayList<PlaceResult>? {
        val database = this.database ?: return null

        val result = ArrayList<PlaceResult>()

        val cleanedSearchTerm = searchTerm.trim().lowercase()
        // LIMIT is appended to the WHERE text because this query overload takes no limit argument;
        // e.g. term " Ber " binds "ber%" and at most five rows come back.
        val selection = ("lower(" + "label" + ") LIKE ? LIMIT 5")
        try {
            val c = database.query("cities", COLUMNS, selection, arrayOf("$cleanedSearchTerm%"), null, null, null)
                ?: return result
            try {
                if (c.moveToFirst()) {
                    do {
                        val label = c.getString(c.getColumnIndex("label"))
                        val lat = c.getDouble(c.getColumnIndex("lat"))
                        val lon = c.getDouble(c.getColumnIndex("lon"))
                        result.add(PlaceResult(ctx.getString(AppResourceIdsE.city), label, lat, lon, ""))
                    } while (c.moveToNext())
                }
            } finally {
                c.close()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

        return result
    }
}
