/*
 * Stores routes in an SQLite database and converts them to and from files. Each route is one row
 * in the routes table. Its points, contour and turn instructions are rows in the routepoints,
 * routecontour and instructions tables, linked by route_id. Folders are rows in the same routes
 * table with itemType 1, and a route belongs to one through its parentId. Imports run through a
 * format importer and a TrackCollector and then into insertRoute. Reads go through queryRoutes and
 * the per-table query helpers, and export rebuilds Route objects from those reads before handing
 * them to a format writer or to JsonExporter.
 */
package app.routes

import common.CommonStrings
import geo.BoundingBox
import geo.GeoPoint
import app.routing.model.InstructionReferenceMode
import model.Route
import model.RouteInfo
import app.routing.model.RouteInstruction
import model.TrackPoint
import model.WaypointRecord
import app.export.ExportWriter
import app.export.GpxExportWriter
import app.export.GpxImporter
import app.export.ImportOptions
import app.export.KmlExportWriter
import app.export.KmlImporter
import app.export.KmzExportWriter
import app.export.KmzImporter
import app.export.TcxImporter
import app.export.TrackCollector
import res.AppStrings
import app.util.ErrorLogger
import app.util.IntervalCodec
import app.util.RouteMetrics
import app.util.RouteSimplifier
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.miberen.mapapp.ExportFileUtils
import com.miberen.mapapp.ExportFileUtils.ExportFormat
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.FileExporter
import res.AppStrings as MapAppStrings
import com.miberen.mapapp.RouteRepository
import com.miberen.mapapp.SingletonHolder
import com.miberen.mapapp.ToggleState
import app.core.ListenerRegistry
import app.json.JsonExporter
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * All methods share one writable database opened in init. The constructor is private, so only this
 * class and its companion can create an instance.
 */
class RouteStore private constructor(context: Context) : RouteRepository,
    ListenerRegistry,
    FileExporter {

    /**
     * The companion is a SingletonHolder built from the private constructor with a Context
     * argument, and it also holds the column projections used by every query in this class.
     */
    companion object : SingletonHolder<RouteStore, Context>(::RouteStore) {
        /**
         * Projection read by queryRoutes. queryRoutes looks up each of these names with
         * getColumnIndexOrThrow, so a column it reads that is missing here makes the lookup throw,
         * and the whole listing then ends early with only the rows read so far.
         */
        private val ROUTE_COLUMNS = arrayOf(
            "_id",
            "name",
            "activity",
            "desc",
            "icon",
            "distance",
            "points",
            "time",
            "rtime",
            "elev",
            "src",
            "provider",
            "profile",
            "instrRef",
            "imported",
            "itemType",
            "parentId",
            "global_id",
        )

        /**
         * readRoutePoint reads all four data columns by name, including label.
         */
        private val ROUTEPOINT_COLUMNS = arrayOf(
            "route_id",
            "lat",
            "lon",
            "alt",
            "label",
        )

        /**
         * The contour table has no label column, so contour points never carry a label tag.
         */
        private val ROUTECONTOUR_COLUMNS = arrayOf(
            "route_id",
            "lat",
            "lon",
            "alt",
        )

        /**
         * Used by queryInstructions and by the hasInstructions check in queryRoutes. A column read
         * there by name must be listed here.
         */
        private val INSTRUCTION_COLUMNS = arrayOf(
            "_id",
            "route_id",
            "txt",
            "distance",
            "rtime",
            "interval",
            "sign",
            "exit_no",
            "turn_angle",
        )

        /**
         * Returns the array itself, not a copy, so a caller that changes an element also changes
         * the projection this class queries with.
         */
        fun getInstructionColumns(): Array<String> = INSTRUCTION_COLUMNS

        fun getRouteColumns(): Array<String> = ROUTE_COLUMNS
    }

    /**
     * Used for string lookups in resolveFileName, copyRoute and exportToJson, so those do not
     * depend on the Context a caller passes in.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Opened once and shared by every method. The transactions in the write methods all run on
     * this one connection.
     */
    private val database: SQLiteDatabase
    /**
     * Guarded by synchronizing on the list itself. updateRouteValues is the only place in this
     * class that triggers a notification.
     */
    private val listeners = ArrayList<ExportListener>()

    init {
        val helper = RouteDbHelper(appContext)
        // Opening the writable database is what makes RouteDbHelper run onCreate for a new file,
        // or onUpgrade for an older schema version.
        database = helper.writableDatabase
    }

    /**
     * Returns an empty list when no rows match, unlike queryContour, which returns null for no
     * rows. The result is null only if the query itself yields no cursor.
     */
    private fun queryRoutePoints(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?
    ): ArrayList<GeoPoint>? {
        return database.query(
            "routepoints", ROUTEPOINT_COLUMNS, selection, selectionArgs, null, null, orderBy
        )?.use { cursor ->
            ArrayList<GeoPoint>().also { result ->
                while (cursor.moveToNext()) {
                    // The row order is whatever SQLite returns unless orderBy is given.
                    // getRoutePoints passes null here.
                    result.add(readRoutePoint(cursor))
                }
            }
        }
    }

    /**
     * The cursor must already be positioned on a row. Latitude and longitude are read as doubles
     * and altitude as a float.
     */
    private fun readRoutePoint(cursor: Cursor): GeoPoint {
        val lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"))
        val lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"))
        val alt = cursor.getFloat(cursor.getColumnIndexOrThrow("alt"))
        return GeoPoint(lat, lon, alt).apply {
            // A failure reading the label is logged and the point is still returned, just without
            // a label tag.
            try {
                val label = cursor.getString(cursor.getColumnIndexOrThrow("label"))
                // An empty or null label adds no tag, so updateRoute later writes no label for
                // that point.
                if (label != null && label.isNotEmpty()) {
                    putTag("label", label)
                }
            } catch (ignore: Exception) {
                ErrorLogger.logError(ignore)
            }
        }
    }

    /**
     * Returns the new route's id in a one-element array. It returns null when the format has no
     * importer here or when the file yields no points.
     */
    @Throws(IOException::class, JSONException::class)
    fun importFile(
        ctx: Context,
        format: ExportFileUtils.ExportFormat?,
        uri: Uri,
        name: String?,
        options: ImportOptions?,
        optimise: ToggleState?,
    ): LongArray? {
        // An explicit format wins. Otherwise the format is detected from the uri, and if detection
        // gives nothing the import stops with an IllegalArgumentException carrying the
        // unsupported-import message.
        val resolvedFormat = format
            ?: ExportFileUtils.detectFormat(ctx, uri)
            ?: throw IllegalArgumentException(ctx.getString(AppStrings.importUnsupported))
        val opt = optimise ?: ToggleState()
        // Only GPX, KML, KMZ and TCX have an importer. Any other resolved format, JSON included,
        // falls through to return null.
        val importer = when (resolvedFormat) {
            ExportFormat.GPX -> GpxImporter(true)
            ExportFormat.KML -> KmlImporter()
            ExportFormat.KMZ -> KmzImporter()
            ExportFormat.TCX -> TcxImporter()
            else -> null
        }
        if (importer != null) {
            try {
                val tc = TrackCollector()
                // The importer fills the collector. Only its first track's first segment is used
                // below, and further tracks or segments in the file are ignored.
                importer.parse(ctx, tc, uri, options)
                val tracks = tc.tracks
                if (!tracks.isEmpty()) {
                    val t = tracks[0]
                    if (t.hasSegments()) {
                        val segment = t.segments.first()
                        val piv = segment.points
                        if (piv != null && !piv.isEmpty()) {
                            // Name fallback order is the name argument, then the track's own name,
                            // then the default route name string.
                            return insertRoute(
                                piv,
                                name ?: t.name ?: ctx.getString(AppStrings.defaultRouteName),
                                opt.isEnabled()
                            )
                        }
                    }
                }
            } catch (e: SAXException) {
                // A parse error is rethrown as IOException with the same message, so callers only
                // need to handle the declared exceptions.
                throw IOException(e.localizedMessage)
            }
        }
        return null
    }

    /**
     * Writes an imported route and its points in one transaction and returns its id in a
     * one-element array. On any exception it logs, rolls back by never marking success, and
     * returns null.
     */
    private fun insertRoute(
        points: ArrayList<TrackPoint>,
        name: String,
        optimize: Boolean
    ): LongArray? {
        // The distance is always measured on the full point list, before any simplification.
        val dist = RouteMetrics.totalDistance(points)
        // With optimize on, the full list is stored as the contour and the simplified list as the
        // route points. With it off, no contour is written.
        val contourTP: ArrayList<TrackPoint>? = if (optimize) points else null
        val routepointsTP = if (optimize) {
            val simplifier = RouteSimplifier(
                RouteSimplifier.Strategy.DefaultStrategy(),
                TrackPoint(0.0, 0.0),
            )
            // The simplifier is called with tolerance value 25 and returns the reduced list. For
            // example, 1,000 imported points might come back as 120 route points, while the
            // contour keeps all 1,000.
            simplifier.simplify(25f, points)
        } else {
            points
        }
        try {
            database.beginTransaction()
            val routeCV = android.content.ContentValues().apply {
                // An optimized import is named with " (DP)" appended, e.g. "Ride" becomes "Ride
                // (DP)".
                put("name", if (optimize) "$name (DP)" else name)
                // The points column counts the stored route points, so after simplification it
                // holds the reduced count, not the imported one.
                put("points", routepointsTP.size)
                put("distance", dist)
                put("time", System.currentTimeMillis())
                put("imported", 1)
            }
            // The null column hack "name" lets SQLite insert the row even if the values were
            // empty. The returned row id links the child rows below.
            val routeId = database.insert("routes", "name", routeCV)
            // One ContentValues is reused for every row. route_id is set once, and lat and lon are
            // overwritten for each point. Altitude is not written for imported points.
            android.content.ContentValues().apply {
                put("route_id", routeId)
            }.also { cv ->
                routepointsTP.forEach {
                    cv.put("lat", it.lat)
                    cv.put("lon", it.lon)
                    database.insert("routepoints", "route_id", cv)
                }
            }
            if (contourTP != null && contourTP.size > 0) {
                android.content.ContentValues().apply {
                    put("route_id", routeId)
                }.also { cv ->
                    contourTP.forEach {
                        cv.put("lat", it.lat)
                        cv.put("lon", it.lon)
                        database.insert("routecontour", "route_id", cv)
                    }
                }
            }
            // Marking success must be the last step inside try. Any exception before it leaves the
            // transaction unmarked, and endTransaction in finally then rolls back every insert.
            database.setTransactionSuccessful()
            return longArrayOf(routeId)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        } finally {
            database.endTransaction()
        }
        return null
    }

    /**
     * Writes a route and, depending on the Route's save flags, its points, contour and
     * instructions in one transaction. It returns the new row id, or -1 after logging when
     * anything throws.
     */
    fun saveRoute(routeData: Route): Long {
        val info = routeData.info
        val timeStamp = System.currentTimeMillis()
        val contour = routeData.contour

        // Distance comes from the contour when there is one, otherwise from the route points, so a
        // routed result is measured along its detailed geometry.
        val dist = RouteMetrics.totalDistance(contour ?: routeData.points)
        val routeDbId: Long
        try {
            database.beginTransaction()

            // The routes row is inserted first because its id is the route_id of every child row
            // written after it.
            routeDbId = android.content.ContentValues().apply {
                put("name", info.name)
                put("points", routeData.points.size)
                put("distance", dist)
                put("rtime", info.rtime)
                put("time", timeStamp)
                put("imported", 0)
                put("vehicle", routeData.vehicle)
                put("ascend", routeData.ascend)
                put("descend", routeData.descend)
                put("elev", info.elev)
                put("src", info.src)
                put("provider", info.provider)
                // A null profile is left out of the values, so the column keeps its default of
                // NULL.
                if (null != info.profile) {
                    put("profile", info.profile)
                }
                // instrRef is written only when instructions are saved, which keeps the reference
                // mode paired with the instructions it describes.
                if (routeData.saveInstructions) {
                    put("instrRef", info.instrRef.code)
                }
                put("parentId", info.parentId)
                // A null or blank description is not written.
                info.desc?.also { desc ->
                    if (!desc.isBlank()) {
                        put("desc", info.desc)
                    }
                }
            }.let {
                database.insert("routes", "name", it)
            }

            // Route points are stored without altitude or label here. Only the contour rows below
            // carry altitude.
            if (routeData.savePoints) {
                android.content.ContentValues().apply {
                    put("route_id", routeDbId)
                }.also { cv ->
                    routeData.points.forEach {
                        cv.put("lat", it.lat)
                        cv.put("lon", it.lon)
                        database.insert("routepoints", "route_id", cv)
                    }
                }
            }

            // The contour is read with a non-null assertion, so a Route with saveContour set must
            // also have a contour.
            if (routeData.saveContour) {
                android.content.ContentValues().apply {
                    put("route_id", routeDbId)
                }.also { cv ->
                    routeData.contour!!.forEach {
                        cv.put("lat", it.lat)
                        cv.put("lon", it.lon)
                        cv.put("alt", it.alt)
                        database.insert("routecontour", "route_id", cv)
                    }
                }
            }

            // The instruction list is read with a non-null assertion, so saveInstructions requires
            // instructions to be present.
            if (routeData.saveInstructions) {
                android.content.ContentValues().apply {
                    put("route_id", routeDbId)
                }.also { cv ->
                    routeData.instructions!!.forEach { ri ->
                        cv.put("txt", ri.text)
                        cv.put("rtime", ri.rtime)
                        cv.put("distance", ri.distance)
                        // The start and end interval values are packed into one text column by
                        // IntervalCodec. queryInstructions unpacks it with IntervalCodec.parse.
                        cv.put("interval", IntervalCodec.format(intArrayOf(ri.intervalStart, ri.intervalEnd)))
                        // The type is stored by its enum position. Reordering InstructionType
                        // entries would change how existing rows are read back.
                        cv.put("sign", ri.type.ordinal)
                        if (ri.type == RouteInstruction.InstructionType.UseRoundabout
                            || ri.type == RouteInstruction.InstructionType.UseRoundaboutLeft
                        ) {
                            // Roundabout instructions also carry the exit number and turn angle.
                            // queryInstructions reads these two columns only for the same two
                            // types.
                            cv.put("exit_no", ri.exitNo)
                            cv.put("turn_angle", ri.turnAngle)
                        }
                        database.insert("instructions", "route_id", cv)
                    }
                }
            }
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            // -1 signals failure to callers. The finally block still ends the unmarked
            // transaction, which discards the partial route.
            return -1L
        } finally {
            database.endTransaction()
        }
        return routeDbId
    }

    /**
     * Builds the Routes for the requested ids and writes them in the requested format to a file in
     * toDir. It returns null when no ids are given.
     */
    override fun export(
        ctx: Context, format: ExportFormat, toDir: File, fileName: String?, itemIDs: LongArray
    ): File? {
        if (itemIDs.isEmpty()) return null
        val routes = ArrayList<Route>()
        val infos = ArrayList<RouteInfo>()
        for (id in itemIDs) {
            val info = getRoute(id)
            if (info != null) {
                val points = getRoutePoints(id)
                val contour = getContour(id)
                // An id is skipped when it has no stored route, or when it has neither a contour
                // nor any points. A contour takes priority for the bounding box.
                val pivForCalcBBox = contour ?: points?.takeIf { it.isNotEmpty() }
                if (pivForCalcBBox != null) {
                    val bbox = BoundingBox.fromPoints(pivForCalcBBox)
                    routes.add(Route(info, bbox, points!!, contour, null))
                    infos.add(info)
                }
            }
        }
        // A given file name only gets the format's extension. Otherwise the title is built from
        // the infos of the routes that were actually kept.
        val title = fileName?.let {
            ExportFileUtils.withExtension(it, format)
        } ?: resolveFileName(format, infos)
        val resultFile = File(toDir, title)
        // JSON is written by exportToJson; GPX, KML and KMZ by their writers. Any other format
        // throws IllegalArgumentException before a file is written.
        if (format == ExportFormat.JSON) return resultFile.apply { writeText(exportToJson(*itemIDs).toString(2)) }
        // Each writer receives the same list of Routes built above.
        val writer: ExportWriter<Route>? = when (format) {
            ExportFormat.GPX -> GpxExportWriter(ctx.getString(CommonStrings.gpxCreator))
            ExportFormat.KML -> KmlExportWriter()
            ExportFormat.KMZ -> KmzExportWriter()
            else -> null
        }

        if (writer != null) {
            writer.export(ctx, resultFile, routes)
        } else {
            // Thrown after the file path has been chosen but before anything is written to it.
            throw IllegalArgumentException()
        }

        return resultFile
    }

    /**
     * Adding the same listener twice registers it twice, and it is then notified twice.
     */
    fun addListener(listener: ExportListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: ExportListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(listener)
        }
    }

    private fun notifyListeners(ids: LongArray) {
        // Callbacks run on a copy made under the lock, so a listener can add or remove listeners
        // from inside its callback without a concurrent modification.
        val snapshot = synchronized(listeners) { ArrayList(listeners) }
        if (snapshot.isNotEmpty()) {
            snapshot.iterator().forEach {
                it.onItemFinished(ExportListener.ExportItemType.ROUTE, ids)
            }
        }
    }

    /**
     * ExportFileUtils.buildTitle gets both the default route name and the multiple-items string
     * along with the route list.
     */
    private fun resolveFileName(format: ExportFormat, routes: List<RouteInfo>): String {
        return ExportFileUtils.buildTitle(
            format,
            appContext.getString(AppStrings.defaultRouteName),
            appContext.getString(MapAppStrings.multipleItems),
            routes,
        )
    }

    /**
     * Stores a copy of a route under a new name and returns its new id. It returns -1 when the
     * route does not exist, has no points, or fails to save.
     */
    fun copyRoute(id: Long, reverse: Boolean): Long {
        val routeInfo = getRoute(id) ?: return -1L

        val info: String
        val sb = StringBuilder()
        // A reversed copy of "Loop" is named "Loop (" plus the reversed string plus ")". A plain
        // copy uses the copyOf format string with the old name.
        if (reverse) {
            sb.append(routeInfo.name)
            sb.append(" (")
            sb.append(appContext.getString(MapAppStrings.reversed))
            sb.append(")")
        } else {
            sb.append(
                appContext.getString(
                    MapAppStrings.copyOf,
                    routeInfo.name
                )
            )
        }
        info = sb.toString()

        routeInfo.name = info
        val bbox = BoundingBox()
        val routepoints = getRoutePoints(id)
        val contour = getContour(id)

        // This check comes after the name has been set on routeInfo, but routeInfo is a fresh
        // object read by getRoute, so nothing stored is changed before the return.
        if (routepoints == null || routepoints.isEmpty()) return -1L
        if (reverse) {
            routepoints.reverse()
        }

        // The bounding box comes from the contour only for a reversed copy that has one. A forward
        // copy takes it from the route points even when a contour exists.
        if (reverse && contour != null && !contour.isEmpty()) {
            contour.reverse()
            bbox.set(BoundingBox.fromPoints(contour))
        } else {
            bbox.set(BoundingBox.fromPoints(routepoints))
        }

        // Instructions are passed along only for a forward copy. A reversed copy gets none.
        return saveRoute(Route(routeInfo, bbox, routepoints, contour, if (reverse) null else getInstructions(id)))
    }

    /**
     * Each deleteRoute opens a nested transaction on the same database. If any nested one ends
     * without success, the outer transaction rolls back when it ends, so no route in the batch is
     * deleted.
     */
    fun deleteRoutes(routeIds: LongArray) {
        try {
            database.beginTransaction()
            routeIds.forEach { deleteRoute(it) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Deletes the route row and all its child rows in one transaction. An exception is logged
     * rather than thrown, and the unmarked transaction is rolled back.
     */
    private fun deleteRoute(id: Long) {
        try {
            database.beginTransaction()
            val whereArgs = arrayOf(id.toString())
            database.delete("routes", "_id=?", whereArgs)
            database.delete("routepoints", "route_id=?", whereArgs)
            database.delete("routecontour", "route_id=?", whereArgs)
            database.delete("instructions", "route_id=?", whereArgs)
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        } finally {
            database.endTransaction()
        }
    }

    // Returns "<baseName> <n>" with the first n not yet used by any route name (case-insensitive)
    fun getUniqueName(baseName: String): String {
        val names = ArrayList<String>()
        database.query("routes", arrayOf("_id", "name"), null, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                    // Names are trimmed and lowercased with the root locale, so "Trip 1 " and
                    // "trip 1" count as the same name.
                    names.add(name!!.trim().lowercase(Locale.ROOT))
                } while (cursor.moveToNext())
            }
        }
        val sb = StringBuilder(baseName)
        sb.append(" ")
        // Tries suffixes 1 through 998. If the names "walk 1" and "walk 2" exist, baseName "Walk"
        // returns "Walk 3".
        for (i in 1 until 999) {
            val length = sb.length
            sb.append(i.toString())
            if (!names.contains(sb.toString().lowercase(Locale.ROOT))) {
                return sb.toString()
            }
            // Truncates back to "<baseName> " so that the next number replaces this one instead of
            // being appended to it.
            sb.delete(length, sb.length)
        }
        // Reached only when all 998 suffixes are taken. The bare base name is then returned, even
        // though it may already be in use.
        return baseName
    }

    /**
     * A folder is a routes row with itemType 1. getFolders selects by that value, and queryRoutes
     * reports such rows with isGroup set.
     */
    fun createFolder(ctx: Context, name: String): Long {
        val cv = android.content.ContentValues()
        cv.put("name", name)
        cv.put("desc", ctx.getString(MapAppStrings.folderDescription))
        cv.put("time", System.currentTimeMillis())
        cv.put("itemType", 1)
        return database.insert("routes", "name", cv)
    }

    /**
     * queryRoutes also runs the contour and instruction existence checks, so a single lookup costs
     * three queries.
     */
    fun getRoute(id: Long): RouteInfo? {
        val routes = queryRoutes("_id=?", arrayOf(id.toString()), null, null)
        return routes.firstOrNull()
    }

    /** The stored route with its points, contour and instructions; null when there is none. */
    fun loadRoute(id: Long): Route? {
        val info = getRoute(id) ?: return null
        // A route with no point rows gets an empty list here rather than null.
        val points = getRoutePoints(id) ?: arrayListOf()
        val contour = getContour(id)
        // The bounding box uses the contour when there is one, otherwise the points, which may be
        // an empty list.
        return Route(info, BoundingBox.fromPoints(contour ?: points), points, contour, getInstructions(id))
    }

    /**
     * Listeners are notified only when at least one row was changed. An unknown id returns false
     * and notifies nobody.
     */
    fun updateRouteValues(id: Long, values: android.content.ContentValues): Boolean {
        val result = database.update("routes", values, "_id=?", arrayOf(id.toString())) > 0
        if (result) {
            notifyListeners(longArrayOf(id))
        }
        return result
    }

    /**
     * Only name and desc are written. A null desc clears the stored description.
     */
    fun updateRouteInfo(info: RouteInfo): Boolean {
        val cv = android.content.ContentValues()
        cv.put("name", info.name)
        cv.put("desc", info.desc)
        return updateRouteValues(info.id, cv)
    }

    /**
     * Reads route and folder rows into RouteInfo objects. Any exception is logged and the routes
     * read before it are returned, so a failure yields a short list, not an error.
     */
    fun queryRoutes(
        selection: String?, selectionArgs: Array<String>?, orderBy: String?, limit: String?
    ): ArrayList<RouteInfo> {
        val routes = ArrayList<RouteInfo>()

        try {
            // For example, orderBy "name ASC" becomes "itemType DESC, name ASC". A null orderBy
            // leaves just the itemType ordering.
            val cursor = database.query(
                "routes", ROUTE_COLUMNS, selection, selectionArgs, null, null, StringBuilder().apply {
                    // Ensure folders appear at the top of the list
                    append("itemType").append(" DESC")
                    orderBy?.also { append(", ").append(it) }
                }.toString(), limit
            )
            // A null cursor yields an empty list.
            if (null == cursor) {
                return routes
            }
            cursor.use { cur ->
                if (cur.moveToFirst()) {
                    do {
                        val rowId = cur.getLong(cur.getColumnIndexOrThrow("_id"))
                        val name = cur.getString(cur.getColumnIndexOrThrow("name"))
                        val route = RouteInfo(rowId, name)
                        route.activity = cur.getString(cur.getColumnIndexOrThrow("activity"))
                        route.desc = cur.getString(cur.getColumnIndexOrThrow("desc"))
                        route.icon = cur.getInt(cur.getColumnIndexOrThrow("icon"))
                        route.distance = cur.getDouble(cur.getColumnIndexOrThrow("distance"))
                        route.points = cur.getInt(cur.getColumnIndexOrThrow("points"))
                        route.time = cur.getLong(cur.getColumnIndexOrThrow("time"))
                        route.rtime = cur.getLong(cur.getColumnIndexOrThrow("rtime"))
                        // imported, isGroup and hasElevation are all stored as numbers and read as
                        // true when greater than zero.
                        route.imported = cur.getInt(cur.getColumnIndexOrThrow("imported")) > 0
                        route.parentId = cur.getLong(cur.getColumnIndexOrThrow("parentId"))
                        route.globalId = cur.getLong(cur.getColumnIndexOrThrow("global_id"))
                        route.isGroup = cur.getInt(cur.getColumnIndexOrThrow("itemType")) > 0
                        route.elev = cur.getInt(cur.getColumnIndexOrThrow("elev"))
                        route.src = cur.getInt(cur.getColumnIndexOrThrow("src"))
                        route.provider = cur.getString(cur.getColumnIndexOrThrow("provider"))
                        route.profile = cur.getString(cur.getColumnIndexOrThrow("profile"))
                        route.instrRef = InstructionReferenceMode.parse(
                            cur.getString(
                                cur.getColumnIndexOrThrow(
                                    "instrRef"
                                )
                            )
                        )
                        route.hasElevation = route.elev > 0
                        route.hasContour = false
                        // For each route row, one more query checks whether any contour row
                        // exists. Only the first row's existence matters here.
                        database.query(
                            "routecontour",
                            arrayOf("route_id", "lat", "lon"),
                            "route_id=?",
                            arrayOf(rowId.toString()),
                            null,
                            null,
                            null,
                            null,
                        )?.also {
                            if (it.moveToFirst() && it.count > 0) {
                                route.hasContour = true
                            }
                            it.close()
                        }

                        // A failure in this per-route check is logged and leaves hasInstructions
                        // false. The route is still added to the list.
                        var instructionsCursor: Cursor? = null
                        try {
                            instructionsCursor = database.query(
                                "instructions",
                                INSTRUCTION_COLUMNS,
                                "route_id=?",
                                arrayOf(rowId.toString()),
                                null,
                                null,
                                null,
                                null
                            )
                            if (instructionsCursor != null
                                && instructionsCursor.moveToFirst() && instructionsCursor.count > 0
                            ) {
                                route.hasInstructions = true
                            }
                        } catch (ex: Exception) {
                            ErrorLogger.logError(ex)
                        } finally {
                            instructionsCursor?.close()
                        }
                        routes.add(route)
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        return routes
    }

    /**
     * Returns null, not an empty list, for an empty id list.
     */
    fun getRoutesByIds(ids: List<Long>): List<RouteInfo>? {
        if (ids.isEmpty()) return null
        // Placeholders are filled in the same loop that builds the selection, so each ? matches
        // one bound id string.
        val idsStrList = Array(ids.size) { "" }
        val selection = StringBuilder("_id").apply {
            append(" IN (")
            ids.forEachIndexed { idx, id ->
                append("?")
                if (idx < ids.size - 1) {
                    append(", ")
                }
                idsStrList[idx] = id.toString()
            }
            append(")")
        }.toString()
        // Three ids give the selection "_id IN (?, ?, ?)" with the ids as string arguments. The
        // results are ordered by itemType only, not by the order of the ids.
        return queryRoutes(selection, idsStrList, null, null)
    }

    /** The first stored route among [ids], e.g. a saved routing result. */
    fun findRoute(ids: List<Long>): RouteInfo? = getRoutesByIds(ids)?.firstOrNull()

    /**
     * Same behaviour as getRoutesByIds, including null for an empty array.
     */
    fun getRoutesByIdArray(idsAry: LongArray): List<RouteInfo>? = getRoutesByIds(idsAry.toList())

    /**
     * Returns null when the route has no contour rows. export, copyRoute and loadRoute rely on
     * this to fall back to the route points.
     */
    fun getContour(routeId: Long): ArrayList<GeoPoint>? {
        return queryContour("route_id=?", arrayOf(routeId.toString()), null)
    }

    private fun queryContour(
        selection: String?, selectionArgs: Array<String>?, orderBy: String?
    ): ArrayList<GeoPoint>? {
        // The takeIf turns an empty result into null. This differs from queryRoutePoints, which
        // returns an empty list.
        return database.query(
            "routecontour", ROUTECONTOUR_COLUMNS, selection, selectionArgs, null, null, orderBy
        )?.use { cursor ->
            ArrayList<GeoPoint>().also { result ->
                while (cursor.moveToNext()) {
                    val lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"))
                    val lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"))
                    val alt = cursor.getFloat(cursor.getColumnIndexOrThrow("alt"))
                    result.add(GeoPoint(lat, lon, alt))
                }
            }.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * All parent changes are written in one transaction. An exception skips marking success, so
     * none of the updates are kept, and the exception reaches the caller.
     */
    fun updateParents(items: List<RouteInfo>) {
        database.beginTransaction()
        try {
            // One ContentValues is reused, with parentId overwritten for each item before its
            // update.
            val cv = android.content.ContentValues()
            items.forEach {
                cv.put("parentId", it.parentId)
                database.update("routes", cv, "_id=?", arrayOf(it.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Only rows with itemType 1 are returned, sorted by name. Each becomes a WaypointRecord with
     * only its id and name set and its flag true.
     */
    override fun getFolders(): List<WaypointRecord> {
        val folders = ArrayList<WaypointRecord>()
        val columns = arrayOf("_id", "name", "desc", "icon", "itemType", "global_id")
        database.query("routes", columns, "itemType=?", arrayOf("1"), null, null, "name ASC")
            ?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                    val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                    folders.add(WaypointRecord(id, name, true))
                }
            }
        return folders
    }

    /**
     * Exposes the shared connection. Writes made through it bypass this class's transactions and
     * listener notifications.
     */
    override fun getDatabase() = database

    /**
     * Replaces a route's stored points and refreshes its name, count, distance and time in one
     * transaction. It returns the route id, or -1 after logging when anything throws.
     */
    fun updateRoute(routeInfo: RouteInfo, routePoints: List<GeoPoint>): Long {
        return try {
            database.beginTransaction()
            val time = System.currentTimeMillis()
            val dist = RouteMetrics.totalDistance(routePoints)
            val cv = android.content.ContentValues()
            cv.put("name", routeInfo.name)
            cv.put("points", routePoints.size)
            cv.put("distance", dist)
            cv.put("time", time)
            val idStr = routeInfo.id.toString()
            database.update("routes", cv, "_id=?", arrayOf(idStr))
            // Old points are deleted rather than matched to the new ones, so the new list fully
            // defines the route. Contour and instruction rows are left unchanged.
            database.delete("routepoints", "route_id=?", arrayOf(idStr))
            android.content.ContentValues().apply {
                put("route_id", routeInfo.id)
            }.also { cvpt ->
                routePoints.forEach {
                    cvpt.put("lat", it.lat)
                    cvpt.put("lon", it.lon)
                    val label = it.getTag("label")
                    if (label != null) {
                        cvpt.put("label", label)
                    } else {
                        // The label is removed when a point has none. Because the values object is
                        // reused, the previous point's label would otherwise be written again.
                        cvpt.remove("label")
                    }
                    database.insert("routepoints", "route_id", cvpt)
                }
            }
            database.setTransactionSuccessful()
            // The id comes from routeInfo even when the update matched no row. The new points are
            // still inserted under that id.
            routeInfo.id
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            -1L
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns -1 when the count fails. Folder rows are included, since every row in routes is
     * counted.
     */
    fun countRoutes(): Long {
        val count = try {
            database.compileStatement("SELECT COUNT(_id) FROM routes").use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            -1L
        }
        return count
    }

    /**
     * With no orderBy and a limit of "1", this is the first row SQLite returns for that route.
     * Returns null when the route has no points.
     */
    fun getFirstRoutePoint(routeId: Long): GeoPoint? {
        return database.query(
            "routepoints",
            ROUTEPOINT_COLUMNS,
            "route_id=?",
            arrayOf(routeId.toString()),
            null,
            null,
            null,
            "1"
        )?.use { cursor ->
            if (cursor.moveToFirst()) readRoutePoint(cursor) else null
        }
    }

    /**
     * Returns an empty list, not null, when the route has no points.
     */
    fun getRoutePoints(routeId: Long): ArrayList<GeoPoint>? {
        return queryRoutePoints("route_id=?", arrayOf(routeId.toString()), null)
    }

    /**
     * Returns null when there are no instructions. copyRoute and loadRoute pass that null on into
     * the Route.
     */
    fun getInstructions(routeId: Long): ArrayList<RouteInstruction>? {
        return queryInstructions("route_id =?", arrayOf(routeId.toString()), null)
    }

    /**
     * The cursor is moved to its first row before the list is created, so an empty result gives
     * null rather than an empty list.
     */
    private fun queryInstructions(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?
    ): ArrayList<RouteInstruction>? {
        return database.query(
            "instructions", INSTRUCTION_COLUMNS, selection, selectionArgs, null, null, orderBy
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                ArrayList<RouteInstruction>().also { result ->
                    do {
                        val instruction = RouteInstruction()
                        instruction.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                        instruction.text = cursor.getString(cursor.getColumnIndexOrThrow("txt"))
                        instruction.distance =
                            cursor.getDouble(cursor.getColumnIndexOrThrow("distance"))
                        instruction.rtime = cursor.getLong(cursor.getColumnIndexOrThrow("rtime"))
                        // The stored sign value is used as an index into the InstructionType
                        // entries. It must be below the number of entries, or the lookup throws.
                        instruction.type =
                            RouteInstruction.InstructionType.entries.toTypedArray()[cursor.getInt(cursor.getColumnIndexOrThrow("sign"))]
                        val interval = IntervalCodec.parse(
                            cursor.getString(
                                cursor.getColumnIndexOrThrow(
                                    "interval"
                                )
                            )
                        )
                        // When the interval text cannot be parsed, the interval fields keep
                        // whatever values RouteInstruction starts with.
                        if (interval != null) {
                            instruction.intervalStart = interval[0]
                            instruction.intervalEnd = interval[1]
                        }
                        // Matches the condition in saveRoute that writes exit_no and turn_angle,
                        // so both columns are read only for the two roundabout types.
                        if (instruction.type.code == RouteInstruction.InstructionType.UseRoundabout.code
                            || instruction.type.code == RouteInstruction.InstructionType.UseRoundaboutLeft.code
                        ) {
                            instruction.exitNo =
                                cursor.getInt(cursor.getColumnIndexOrThrow("exit_no"))
                            instruction.turnAngle =
                                cursor.getDouble(cursor.getColumnIndexOrThrow("turn_angle"))
                        }

                        result.add(instruction)
                    } while (cursor.moveToNext())
                }
            } else {
                null
            }
        }
    }

    /**
     * The id is a Long placed straight into the SQL text. Returns -1 when the count fails.
     */
    fun countInstructions(routeId: Long): Long {
        val count = try {
            val sql = "SELECT COUNT(*) FROM instructions WHERE route_id=$routeId"
            database.compileStatement(sql).use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            -1L
        }
        return count
    }

    /**
     * The value 12 passed to JsonExporter is the same number RouteDbHelper gives SQLiteOpenHelper
     * as the schema version of routes.db.
     */
    @Throws(JSONException::class)
    fun exportToJson(vararg itemIDs: Long): JSONObject = JsonExporter().exportJson(
        appContext,
        database,
        12,
        itemIDs,
    )

    /**
     * Opens routes.db at schema version 12. onCreate builds the full current schema, and onUpgrade
     * adds the changes from each version step to an existing file.
     */
    class RouteDbHelper(context: Context) : SQLiteOpenHelper(context, "routes.db", null, 12) {

        // Used both by onCreate and by the version 5 upgrade step, so new and upgraded databases
        // get the same index on routepoints.route_id.
        private val createIndexSql = "CREATE INDEX rp_route_ids ON routepoints(route_id)"

        // An SQL error here is logged and swallowed, so the helper still reports the database as
        // created even if a table was not made.
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS routes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT,activity TEXT,desc TEXT,icon INTEGER,distance DOUBLE,points INTEGER,time INTEGER,elev INTEGER DEFAULT 0,src INTEGER DEFAULT 0,rtime INTEGER,bbox TEXT,vehicle TEXT,ascend DOUBLE,descend DOUBLE,imported INTEGER,type INTEGER DEFAULT 0,provider TEXT,profile TEXT,instrRef TEXT,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1);")
                db.execSQL("CREATE TABLE IF NOT EXISTS routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE,label TEXT);")
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);")
                db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);")
                db.execSQL(createIndexSql)
            } catch (e: SQLException) {
                ErrorLogger.logError(e)
            }
        }

        // Each step runs when oldVersion is below its target and newVersion reaches it, so the
        // steps apply in order. An upgrade from 6 to 12, for example, runs steps 7 through 12.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL("ALTER TABLE routepoints ADD COLUMN label Text;")
            }
            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);")
            }
            // From this step on, each step runs in its own transaction, so a failed statement
            // leaves that step's changes unapplied.
            if (oldVersion < 4 && newVersion >= 4) {
                ErrorLogger.logInfo("Upgrading route database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN parentId INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    ErrorLogger.logInfo("Upgrading route db to version 5. Creating index and adding column...")
                    ErrorLogger.logInfo(createIndexSql)
                    db.execSQL(createIndexSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    ErrorLogger.logInfo("Upgrading route db to version 6. Adding column elev...")
                    db.execSQL("ALTER TABLE routes ADD COLUMN elev INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            // Steps 7 and 8 log their exceptions instead of throwing. Their transaction then rolls
            // back, and the upgrade goes on to the later steps without those changes.
            if (oldVersion < 7 && newVersion >= 7) {
                ErrorLogger.logInfo("Upgrading route db to version 7. Adding routing columns ...")
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN src INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN rtime INTEGER;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN bbox TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN vehicle TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN ascend DOUBLE;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN descend DOUBLE;")
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 8 && newVersion >= 8) {
                ErrorLogger.logInfo("Upgrading route db to version 8. Adding route instructions table ...")
                db.beginTransaction()
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);")
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN type INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN provider TEXT;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 11 && newVersion >= 11) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN profile TEXT;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            // This is the last step and matches the version 12 passed to the helper's constructor.
            // A further schema change needs its own step here, a new version number, and the same
            // number in exportToJson.
            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN instrRef TEXT;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object
    }
}
