/*
 * Takes the ids one at a time. For each, it reads the parent row, then reads the rows that
 * reference it from each child table in turn and nests them under that child table's name.
 * rowToJson turns any cursor row into a flat object.
 */
package app.json

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dumps items of a database as JSON: the rows of [table] with the given ids, each with the rows of the
 * [childTables] that point at it through [foreignKey].
 */
class JsonExporter(
    private val table: String = "routes",
    private val childTables: Array<String> = arrayOf("routepoints", "routecontour", "instructions"),
    private val foreignKey: String = "route_id",
) {

    /**
     * Ids with no matching row are skipped, so [5, 99] with 99 absent yields an array of one item.
     * An id given twice appears twice.
     */
    fun exportJson(ctx: Context, db: SQLiteDatabase, version: Int, ids: LongArray): JSONObject {
        val items = JSONArray()
        for (id in ids) {
            val args = arrayOf(id.toString())
            db.query(table, null, "_id=?", args, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val item = rowToJson(cursor)
                    for (child in childTables) {
                        val rows = JSONArray()
                        // Children come sorted by _id, and the foreign key is removed because it
                        // only repeats the parent's _id.
                        db.query(child, null, "$foreignKey=?", args, null, null, "_id")?.use { c ->
                            while (c.moveToNext()) rows.put(rowToJson(c).apply { remove(foreignKey) })
                        }
                        item.put(child, rows)
                    }
                    items.put(item)
                }
            }
        }
        return JSONObject()
            .put("app", ctx.packageName)
            .put("version", version)
            .put(table, items)
    }

    private fun rowToJson(cursor: Cursor): JSONObject {
        val row = JSONObject()
        for (i in 0 until cursor.columnCount) {
            // NULL and BLOB columns match no branch and are left out, so a null column is absent
            // rather than JSON null.
            when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> row.put(cursor.getColumnName(i), cursor.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> row.put(cursor.getColumnName(i), cursor.getDouble(i))
                Cursor.FIELD_TYPE_STRING -> row.put(cursor.getColumnName(i), cursor.getString(i))
            }
        }
        return row
    }
}
