/*
 * Shows the raster tiles of an .mbtiles file. getTileRenderer opens one read-only reader on first
 * use and reuses it after that. onDetach closes that reader's database and clears the reference,
 * so the next call opens the file again. Both methods lock the same instance.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.miberen.mapapp.projection.Projection
import java.io.File

/** A layer showing the raster tiles of an MBTiles file. */
class MBTilesTCInfo : FileTileLayer() {

    override val fileExtensions: Array<String> = arrayOf(".mbtiles")

    override val sourceName: String = "MBTiles"

    private var reader: TileReader? = null

    override fun createMapInfo(ctx: Context, mapFile: File, projectionRegistry: Projection): MapItemBase = MbTilesMapLayer(mapFile)

    @Synchronized
    override fun getTileRenderer(ctx: Context): TileDownloadHandler? {
        val file = layerFile ?: return null
        return reader ?: TileReader(file).also { reader = it }
    }

    override fun onDetach() {
        synchronized(this) {
            reader?.db?.close()
            reader = null
        }
    }

    /** Copies a tile's image from the file; its rows count from the south (TMS). */
    private class TileReader(file: File) : AbstractDownloader() {

        val db: SQLiteDatabase = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)

        override fun shouldDownload(x: Long, y: Long, z: Int, trgFile: File): Boolean {
            // TMS counts rows from the south. At z=3 there are 8 rows, so y=0 becomes row 7 and
            // y=7 becomes row 0.
            val row = (1L shl z) - 1 - y
            val args = arrayOf(z.toString(), x.toString(), row.toString())
            // When no row matches, the method returns false and writes nothing.
            val data = db.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?", args
            ).use { c -> if (c.moveToFirst()) c.getBlob(0) else null } ?: return false
            trgFile.parentFile?.mkdirs()
            // Writing to a temp file and then renaming it means the target never appears
            // half-written. The result is whether the rename succeeded.
            val tmp = getTempFile(trgFile)
            tmp.writeBytes(data)
            return tmp.renameTo(trgFile)
        }
    }
}
