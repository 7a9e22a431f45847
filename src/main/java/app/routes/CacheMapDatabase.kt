/*
 * Keeps one row per cached map area in the bulkdownloads table and maps each row to a CMI through
 * read(), which depends on the fixed column order in COLUMNS. New areas go in through
 * createCacheMapInfo before their download, and results come back through addCachedMap, which
 * calls update. Each update, insert or delete that touches a row notifies the current
 * DataChangeListener with that row's id. CMI moves between screens as a Parcelable, so
 * writeToParcel and CREATOR must read and write fields in the same order. getIntersectingIDs
 * combines stored rows with the layer from LayerManager to find other areas that share tiles.
 */
package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.DataChangeListener
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import model.SelectableItem
import util.TileIterator

/**
 * The cached map areas (bulk downloads) in bulkdownloads.db: what was asked for (layer, box or
 * track/route, zoom range) and how the download went (tile counts, bytes, status text).
 */
class CacheMapDatabase private constructor(context: Context) {

    /**
     * The constructor is private, so instances come only from SingletonHolder, which is handed the
     * constructor reference and takes a Context.
     */
    companion object : SingletonHolder<CacheMapDatabase, Context>(::CacheMapDatabase) {
        /**
         * read() reads columns by position in this array: 0 is _id, 10 to 13 are north, east,
         * south and west, and 15 to 19 are the four tile counts and bytes. Inserting or moving a
         * name here shifts every index there.
         */
        private val COLUMNS = arrayOf(
            "_id", "type", "name", "desc", "time", "layer_id", "minzoom", "maxzoom", "scale", "item_id",
            "north", "east", "south", "west", "status", "total", "loaded", "existing", "failed", "bytes",
        )
    }

    /** One cached map area; [Builder] fills in a new one for the download screen. */
    open class CMI() : Parcelable, SelectableItem {
        /**
         * -1 marks an area not yet stored; read() replaces it with the row's _id.
         */
        override var id = -1L
        /** "bbox", "track" or "route". */
        var type: String? = null
        var name: String? = null
        var description: String? = null
        var time = 0L
        /** Timestamp id of the tiled layer the tiles come from. */
        var layerId = -1L
        var minZoom = 0
        var maxZoom = 0
        var scale = 1f
        /** Track or route id for those types. */
        var itemId = -1L
        var bbox: BoundingBox? = null
        var status: String? = null
        var totalTileCount = 0L
        var downloadedTileCount = 0L
        var skippedTileCount = 0L
        var failedTileCount = 0L
        /** Bytes downloaded. */
        var size = 0L
        /**
         * Travels only through the parcel; no column holds it and read() never sets it, so an area
         * loaded from the database has false.
         */
        var persistHint = false

        val boundingBox get() = bbox

        val routeId get() = itemId

        override fun describeContents() = 0

        /**
         * The field order here is the contract with createFromParcel; the five counts go as one
         * long array that is read back by index 0 to 4.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeString(type)
            dest.writeString(name)
            dest.writeString(description)
            dest.writeLong(time)
            dest.writeLong(layerId)
            dest.writeInt(minZoom)
            dest.writeInt(maxZoom)
            dest.writeFloat(scale)
            dest.writeLong(itemId)
            // bbox may be null; writeParcelable writes a null marker that readParcelable turns
            // back into null.
            dest.writeParcelable(bbox, flags)
            dest.writeString(status)
            dest.writeLongArray(longArrayOf(totalTileCount, downloadedTileCount, skippedTileCount, failedTileCount, size))
            dest.writeInt(if (persistHint) 1 else 0)
        }

        /** Setters under the names of the download screen. */
        class Builder : CMI() {
            fun setStartZoom(zoom: Int) { minZoom = zoom }
            fun setEndZoom(zoom: Int) { maxZoom = zoom }
            fun setBaseScale(s: Float) { scale = s }
            /**
             * The JVM name is changed because a Kotlin function named setLayerId(Long) would clash
             * with the setter of the inherited var layerId; the same holds for the other renamed
             * setters.
             */
            @JvmName("putLayerId")
            fun setLayerId(id: Long) { layerId = id }
            @JvmName("putPersistHint")
            fun setPersistHint(hint: Boolean) { persistHint = hint }
            fun setTrackOrRouteId(id: Long) { itemId = id }
            @JvmName("putType")
            fun setType(t: String) { type = t }
            fun setBBox(box: BoundingBox) { bbox = box }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<CMI> {
                // Always builds a plain CMI, also when a Builder was written.
                override fun createFromParcel(src: Parcel) = CMI().apply {
                    id = src.readLong()
                    type = src.readString()
                    name = src.readString()
                    description = src.readString()
                    time = src.readLong()
                    layerId = src.readLong()
                    minZoom = src.readInt()
                    maxZoom = src.readInt()
                    scale = src.readFloat()
                    itemId = src.readLong()
                    bbox = src.readParcelable(BoundingBox::class.java.classLoader)
                    status = src.readString()
                    // Throws if the array is missing; writeToParcel always writes one with five
                    // entries.
                    val counts = src.createLongArray()!!
                    totalTileCount = counts[0]
                    downloadedTileCount = counts[1]
                    skippedTileCount = counts[2]
                    failedTileCount = counts[3]
                    size = counts[4]
                    persistHint = src.readInt() != 0
                }

                override fun newArray(size: Int) = arrayOfNulls<CMI>(size)
            }
        }
    }

    /**
     * Holds the application context so that the long-lived instance keeps no Activity alive.
     */
    private val appContext: Context = context.applicationContext

    /**
     * The database is opened during construction, and onCreate runs first if the file does not
     * exist yet.
     */
    val database: SQLiteDatabase = CacheMapDbHelper(context.applicationContext).writableDatabase

    /**
     * Volatile so that a listener set on one thread is seen by writes made on another.
     */
    @Volatile
    private var listener: DataChangeListener? = null

    fun setListener(l: DataChangeListener?) {
        listener = l
    }

    private fun read(c: Cursor) = CMI().apply {
        id = c.getLong(0)
        type = c.getString(1)
        name = c.getString(2)
        description = c.getString(3)
        time = c.getLong(4)
        layerId = c.getLong(5)
        minZoom = c.getInt(6)
        maxZoom = c.getInt(7)
        scale = c.getFloat(8)
        itemId = c.getLong(9)
        // Only north decides whether a box exists; when it is NULL, bbox stays null and the other
        // three corners are not read.
        if (!c.isNull(10)) bbox = BoundingBox(c.getDouble(10), c.getDouble(11), c.getDouble(12), c.getDouble(13))
        status = c.getString(14)
        totalTileCount = c.getLong(15)
        downloadedTileCount = c.getLong(16)
        skippedTileCount = c.getLong(17)
        failedTileCount = c.getLong(18)
        size = c.getLong(19)
    }

    private fun query(selection: String?, args: Array<String>?): ArrayList<CMI> {
        val result = ArrayList<CMI>()
        // Newest first by time; addCachedMap resets time to now, so an area whose download just
        // finished moves to the top.
        database.query("bulkdownloads", COLUMNS, selection, args, null, null, "time DESC").use { c ->
            while (c.moveToNext()) result.add(read(c))
        }
        return result
    }

    /**
     * _id is the primary key, so the list holds at most one item; it is empty, giving null, for an
     * unknown id.
     */
    fun getCacheMapInfo(id: Long): CMI? = query("_id=?", arrayOf(id.toString())).firstOrNull()

    fun getInfo(id: Long) = getCacheMapInfo(id)

    fun find(id: Long) = getCacheMapInfo(id)

    /** All cached areas, newest first. */
    fun getCachedItems(): ArrayList<CMI> = query(null, null)

    /** The tiled layer the tiles of [info] come from, or null if it is gone. */
    fun getLayer(ctx: Context, info: CMI): TiledMapLayer? = LayerManager.getInstance(ctx).getLayer(ctx, info.layerId)

    fun createLayer(ctx: Context, info: CMI): TiledMapLayer? = getLayer(ctx, info)

    /** Adds a cached area that is about to be downloaded; returns its id, -1 on failure. */
    fun createCacheMapInfo(
        ctx: Context, type: String, name: String?, desc: String?, layerId: Long, bbox: BoundingBox,
        minZoom: Int, maxZoom: Int, scale: Float, itemId: Long = -1L,
    ): Long {
        // Status, counts and bytes are left out, so the table defaults apply: status NULL and 0
        // for each count.
        val cv = ContentValues().apply {
            put("type", type)
            put("name", name)
            put("desc", desc)
            put("time", System.currentTimeMillis())
            put("layer_id", layerId)
            put("minzoom", minZoom)
            put("maxzoom", maxZoom)
            put("scale", scale)
            put("item_id", itemId)
            put("north", bbox.north)
            put("east", bbox.east)
            put("south", bbox.south)
            put("west", bbox.west)
        }
        // Insert returns -1 on failure, and the listener is told only about a real new row id.
        return database.insert("bulkdownloads", "name", cv).also {
            if (it != -1L) listener?.onItemsChanged(DataChangeListener.Type.BLK_DOWNLOAD, longArrayOf(it))
        }
    }

    /** Records how the download of area [id] ended. */
    fun addCachedMap(
        ctx: Context, id: Long, status: String?, layerId: Long, minZoom: Int, maxZoom: Int,
        total: Long, loaded: Long, existing: Long, failed: Long, bytes: Long,
    ): Boolean = update(id, ContentValues().apply {
        // time is overwritten with the finish time, which changes where the area sorts in
        // getCachedItems.
        put("status", status)
        put("layer_id", layerId)
        put("minzoom", minZoom)
        put("maxzoom", maxZoom)
        put("total", total)
        put("loaded", loaded)
        put("existing", existing)
        put("failed", failed)
        put("bytes", bytes)
        put("time", System.currentTimeMillis())
    })

    fun update(id: Long, values: ContentValues): Boolean {
        // The update count is 0 for an unknown id, which gives false and no notification.
        val n = database.update("bulkdownloads", values, "_id=?", arrayOf(id.toString()))
        if (n > 0) listener?.onItemsChanged(DataChangeListener.Type.BLK_DOWNLOAD, longArrayOf(id))
        return n > 0
    }

    fun delete(id: Long): Boolean {
        // Deleting calls onItemsDeleted, not onItemsChanged, so listeners can drop the id instead
        // of reloading it.
        val n = database.delete("bulkdownloads", "_id=?", arrayOf(id.toString()))
        if (n > 0) listener?.onItemsDeleted(DataChangeListener.Type.BLK_DOWNLOAD, longArrayOf(id))
        return n > 0
    }

    /**
     * Ids of the other areas of the same layer that hold tiles of area [id]: their tile ranges meet at
     * the lowest zoom both hold (ranges that meet at a zoom meet at every lower one).
     */
    fun getIntersectingIDs(id: Long): LongArray {
        // An unknown id, or an area stored without a box, gives an empty array.
        val info = getCacheMapInfo(id) ?: return LongArray(0)
        val box = info.bbox ?: return LongArray(0)
        val layer = getLayer(appContext, info)
        // The iterator gets a copy of the layer's projection, or null when the layer cannot be
        // loaded.
        val tiles = TileIterator(TileIterator.Mode.LINEAR, layer?.projection?.copy())
        // Candidates are the other areas of the same layer; the area itself is excluded by _id.
        return query("layer_id=? AND _id<>?", arrayOf(info.layerId.toString(), id.toString()))
            .filter { other ->
                val z = maxOf(info.minZoom, other.minZoom)
                val otherBox = other.bbox
                otherBox != null && z <= minOf(info.maxZoom, other.maxZoom) &&
                    tiles.rangesMeet(box, otherBox, z, layer?.tileSizePx ?: 0)
            }
            .map { it.id }
            .toLongArray()
    }

    /**
     * The schema is created at version 1 and onUpgrade does nothing, so a changed CREATE statement
     * reaches only newly created files unless the version and onUpgrade change too.
     */
    private class CacheMapDbHelper(context: Context) : SQLiteOpenHelper(context, "bulkdownloads.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // The defaults (scale 1, item_id -1, counts 0) match the field defaults of CMI.
            db.execSQL("CREATE TABLE IF NOT EXISTS bulkdownloads (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,name TEXT,desc TEXT,time INTEGER,layer_id INTEGER,minzoom INTEGER,maxzoom INTEGER,scale FLOAT DEFAULT 1,item_id INTEGER DEFAULT -1,north DOUBLE,east DOUBLE,south DOUBLE,west DOUBLE,status TEXT,total INTEGER DEFAULT 0,loaded INTEGER DEFAULT 0,existing INTEGER DEFAULT 0,failed INTEGER DEFAULT 0,bytes INTEGER DEFAULT 0);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
