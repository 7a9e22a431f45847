package app.routes

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.FileTileLayer
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.TileOobLayer
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The map layers the app offers: the flavor's base maps (ids 0, 1, ... in the flavor's order, so
 * id 0 is the default map), its overlays (ids from [OVERLAY_ID_BASE]) and the map files the user
 * added (ids from [USER_ID_BASE]). A layer's id is also its [TiledMapLayer.timestamp].
 */
class LayerManager private constructor(ctx: Context) {

    /** What the layer lists show of a layer, without creating it. */
    class LayerInfo(
        val id: Long,
        val className: String?,
        val name: String,
        val description: String?,
        val isBaseLayer: Boolean,
        val tileSize: Int,
        val srid: Int,
        /** The area the layer covers, if known. */
        val layerSource: BoundingBox?,
        val uuid: String?,
        /** The map file of a user layer. */
        val file: File? = null
    ) {
        val layerId: Long get() = id
        val layerName: String get() = name

        /** True for a layer shown over the base map. */
        val enabled: Boolean get() = !isBaseLayer

        override fun toString(): String = name
    }

    private val appContext = ctx.applicationContext
    private val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
    private val specifics = MapAppSpecificsProvider.getInstance(appContext)
    private val layers = HashMap<Long, TiledMapLayer>()
    private var infos: List<LayerInfo>? = null
    private var callback: Callback? = null

    /** Told when the user adds a layer. */
    fun interface Callback {
        fun onLayersChanged()
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    @Synchronized
    fun getLayerInfos(): List<LayerInfo> {
        infos?.let { return it }
        val list = ArrayList<LayerInfo>()
        specifics.getLayerClasses().forEachIndexed { i, cl -> describe(i.toLong(), cl, true)?.let { list.add(it) } }
        specifics.getOverlayClasses().forEachIndexed { i, cl -> describe(OVERLAY_ID_BASE + i, cl, false)?.let { list.add(it) } }
        list.addAll(readUserLayers())
        infos = list
        return list
    }

    /** The base maps (and, with [overlays], the overlays instead); without [online] only the user's map files. */
    fun getLayers(online: Boolean, overlays: Boolean): List<LayerInfo> =
        getLayerInfos().filter { it.isBaseLayer != overlays && (online || it.file != null) }

    fun getMainLayers(hidden: Boolean = false): List<LayerInfo> = getLayerInfos().filter { it.isBaseLayer && it.file == null }

    /**
     * The layers that can be drawn over the base map [baseLayerId]: every other layer, the user's
     * map files only [withUser].
     */
    fun getTiledLayers(hidden: Boolean, withUser: Boolean, baseLayerId: Long?): List<LayerInfo> =
        getLayerInfos().filter { it.id != baseLayerId && (withUser || it.file == null) }

    fun getUserLayers(): ArrayList<LayerInfo> = ArrayList(getLayerInfos().filter { it.file != null })

    /** The app's own layers, base maps and overlays. */
    fun getAvailableLayers(hidden: Boolean): ArrayList<LayerInfo> = ArrayList(getLayerInfos().filter { it.file == null })

    /** The user's georeferenced map images (GeoPDF, GeoTIFF, OziExplorer only [withOzi]). */
    fun getGeoDistLayers(hidden: Boolean, withOzi: Boolean): ArrayList<LayerInfo> =
        ArrayList(getUserLayers().filter { it.className in GEO_IMAGE_KEYS && (withOzi || it.className != "tc.ozi") })

    fun findLayer(ctx: Context, id: Long): TiledMapLayer? = getLayer(ctx, id)

    fun getTiledMapLayer(ctx: Context, id: Long): TiledMapLayer? = getLayer(ctx, id)

    fun loadLayer(ctx: Context, id: Long, msgLog: MessageLog?): TiledMapLayer? = getLayer(ctx, id, false, msgLog)

    /**
     * The layer with the id, created on first use. With [fallback] an unknown id gives the default
     * map (id 0); problems are written to [msgLog].
     */
    @Synchronized
    fun getLayer(ctx: Context, id: Long, fallback: Boolean = false, msgLog: MessageLog? = null): TiledMapLayer? {
        layers[id]?.let { return it }
        val info = getLayerInfos().firstOrNull { it.id == id }
        if (info == null) {
            msgLog?.addWarning("Layer", "No layer with id $id")
            return if (fallback && id != 0L) getLayer(ctx, 0L, false, msgLog) else null
        }
        val layer = create(info, msgLog) ?: return null
        layer.timestamp = id
        layer.opacity = prefs.getFloat(PREF_OPACITY + id, layer.opacity)
        (layer as? TileOobLayer)?.initContext(appContext)
        layers[id] = layer
        return layer
    }

    fun getLayerByUuid(ctx: Context, uuid: String, msgLog: MessageLog?): TiledMapLayer? =
        getLayerInfos().firstOrNull { it.uuid == uuid }?.let { getLayer(ctx, it.id, false, msgLog) }

    /** Stores the layer's opacity (0 to 100) and applies it to the layer if it exists. */
    fun setOpacity(id: Long, opacity: Float) {
        prefs.edit().putFloat(PREF_OPACITY + id, opacity).apply()
        synchronized(this) { layers[id]?.opacity = opacity }
    }

    /**
     * Adds a map file as a user layer, shown under [name]; the file's kind is taken from its
     * extension. [meta] is the file's metadata, read again by the layer itself. Null if the app has
     * no layer for this kind of file.
     */
    @Synchronized
    fun createLayer(file: File, name: String, meta: Any?): LayerInfo? {
        val key = FILE_KEYS[file.extension.lowercase()] ?: return null
        if (specifics.getTileCacheInfoClass(key) == null) return null
        val stored = JSONArray(prefs.getString(PREF_USER_LAYERS, "[]"))
        val id = USER_ID_BASE + prefs.getLong(PREF_USER_NEXT_ID, 0L)
        stored.put(JSONObject().put("id", id).put("name", name).put("path", file.absolutePath).put("key", key))
        prefs.edit().putString(PREF_USER_LAYERS, stored.toString()).putLong(PREF_USER_NEXT_ID, id - USER_ID_BASE + 1).apply()
        infos = null
        callback?.onLayersChanged()
        return getLayerInfos().firstOrNull { it.id == id }
    }

    private fun readUserLayers(): List<LayerInfo> {
        val stored = JSONArray(prefs.getString(PREF_USER_LAYERS, "[]"))
        return (0 until stored.length()).map { stored.getJSONObject(it) }.map {
            val file = File(it.getString("path"))
            LayerInfo(it.getLong("id"), it.getString("key"), it.getString("name"), file.name, true, 256, 3857, null, null, file)
        }
    }

    private fun describe(id: Long, cl: Class<*>, isBase: Boolean): LayerInfo? {
        val layer = instantiate(cl, null) ?: return null
        val bounds = (layer as? BaseTiledMapLayer)?.boundingBox ?: (layer as? TileOobLayer)?.coverageBounds
        return LayerInfo(
            id, cl.name, layer.getLocalizedLabel(appContext), layer.getDescription(appContext), isBase,
            layer.tileSizePx, layer.srid, bounds, (layer as? BaseTiledMapLayer)?.layerUuid
        )
    }

    private fun create(info: LayerInfo, msgLog: MessageLog?): TiledMapLayer? {
        val file = info.file ?: return instantiate(Class.forName(info.className!!), msgLog)
        val cl = specifics.getTileCacheInfoClass(info.className!!) ?: return null
        val layer = instantiate(cl, msgLog) ?: return null
        layer.configure(appContext, FileTileLayer.FileConfig(file, info.name, null, info.tileSize), msgLog)
        return layer
    }

    private fun instantiate(cl: Class<*>, msgLog: MessageLog?): TiledMapLayer? = try {
        cl.getDeclaredConstructor().newInstance() as TiledMapLayer
    } catch (e: Exception) {
        Log.e(TAG, "Cannot create layer ${cl.name}", e)
        msgLog?.addError("Layer", "Cannot create layer ${cl.simpleName}: $e")
        null
    }

    companion object {
        private const val TAG = "LayerManager"
        const val OVERLAY_ID_BASE = 1000L
        const val USER_ID_BASE = 10000L
        private const val PREF_OPACITY = "layer.opacity."
        private const val PREF_USER_LAYERS = "layers.user"
        private const val PREF_USER_NEXT_ID = "layers.user.next"
        private val FILE_KEYS = mapOf(
            "mbtiles" to "tc.mbtiles", "map" to "tc.mpsfrg", "pdf" to "tc.geopdf",
            "tif" to "tc.geotiff", "tiff" to "tc.geotiff", "ozf2" to "tc.ozi", "ozfx3" to "tc.ozi"
        )

        private val GEO_IMAGE_KEYS = setOf("tc.geopdf", "tc.geotiff", "tc.ozi")

        @Volatile
        private var instance: LayerManager? = null

        @JvmStatic
        fun getInstance(ctx: Context): LayerManager =
            instance ?: synchronized(this) { instance ?: LayerManager(ctx).also { instance = it } }

        @JvmStatic
        fun get(ctx: Context): LayerManager = getInstance(ctx)

        /** Drops the layers, e.g. when the map screen is finished. */
        @JvmStatic
        fun release() {
            instance = null
        }
    }
}
