package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.LegendInfo
import com.miberen.mapapp.projection.Projection
import datasource.DataSource
import java.io.File

/**
 * Basis class for the tiled layer stuff.
 */
open class TiledMapLayer {

    companion object

    open var baseUrl: String? = null

    open var imgFileExt: String? = null
        protected set

    open var tileSize: Int = 0

    /**
     * The max zoom level of this zoom layer.
     */
    open var maxZoomLevel: Int = 0

    /**
     * The min zoom level of this zoom layer.
     */
    val minZoomLevel = 0

    open fun getAttribution(): String? = null

    /** Where the layer's legend comes from; null if it has none. */
    protected open val legend: DataSource? = null

    /**
     * The parent layer if this one is an overlay
     */
    var parent: TiledMapLayer? = null

    var isReusable: Boolean = false
        protected set

    var isSuspended: Boolean = false
        protected set

    var isInitialized: Boolean = false
        protected set

    val projection: Projection? = null

    val isVisible: Boolean = false

    /** True for a layer that gives no tile URLs (now): its tiles come from elsewhere or its server is not known yet. */
    open val isZoomable: Boolean = false

    enum class LayerKind {
        BaseLayer,
        Overlay,
        BaseLayerAndOverlay
    }

    open var isEnabled = true

    enum class RetryPolicy {
        Endless,
        NoRetry
    }

    var retryPolicy = RetryPolicy.Endless

    enum class RetrieveMode {
        None,
        TileRetrieve
    }

    var retrieveMode = RetrieveMode.None

    var timestamp = -1L

    /**
     * The preferred label resource id to be used as name for the layer
     */
    private var labelResId: Int = -1

    /** The layer's id in the layer manager, which is its [timestamp]. */
    val id: Long get() = timestamp

    /** False while the layer cannot read its tiles, e.g. a map file without storage access. */
    open val isAvailable: Boolean get() = true

    /** The credits to show for this layer. */
    open fun getAttribution(ctx: Context): String? = getAttribution()

    fun getLabel(ctx: Context): String = getLocalizedLabel(ctx)

    open fun getLocalizedLabel(ctx: Context): String {
        // -1 means no resource id. Only the parameterized constructor sets labelResId; configure
        // never does, so configured layers always fall back to the plain label.
        return if (labelResId != -1) {
            ctx.getString(labelResId)
        } else label
    }

    /**
     * The name for the layer.
     */
    protected var label: String = ""


    var tileSizePx = 256

    /**
     * The layer type.
     */
    var layerType: LayerKind = LayerKind.BaseLayer

    /** True if the tiles of this layer should be kept (not cleared with the cache); carried by bulk downloads. */
    var persistHint = false

    fun isOverlay(): Boolean = layerType == LayerKind.Overlay || isTiledOverlay

    /**
     * The max opacity: 0 till 100
     */
    var opacity = 100f

    /**
     * Artificial offset for the tiles in x direction.
     */
    open fun getTileOffsetX(zoom: Int): Int = 0

    /**
     * Artificial offset for the tiles in y direction.
     */
    open fun getTileOffsetY(zoom: Int): Int = 0

    /**
     * If true, the layer is intended to be used as an overlay on top of other layers
     */
    var isTiledOverlay: Boolean = false

    /** Answers what lies at a tapped point of this layer; null when the layer can't tell. */
    open var dataSource: feature.FeatureDataSource? = null

    /**
     * The local cache-path.
     */
    var cacheName: String? = null
        protected set

    var isCacheable = false
        protected set

    /**
     * This is open, so subclasses may override it independently of isCacheable.
     */
    open val isNotCacheable: Boolean
        get() = !isCacheable

    // only the no-arg constructor starts out busy
    protected var busy = false

    open fun loadTile(
        tile: TileDescriptor,
        mapTileRetrieverExecutor: TileLoader2,
        loadCallback: OverlayListener
    ): TileTask2? = null

    open fun getCachedTileKey(tileX: Long, tileY: Long, zoomLevel: Int): String {
        // The zoom comes first, then x, then y, for example "osm/12/2200/1343". A null cacheName
        // is rendered by the string template as the text "null".
        return "${cacheName}${zoomLevel}/$tileX/$tileY"
    }

    open fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        // The URL is baseUrl followed by "zoom/x/y", so baseUrl must end with its own separator.
        return "${baseUrl}${zoomLevel}/$tx/$ty"
    }

    fun getFullTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = getTileUrl(tx, ty, zoomLevel)

    /** The tile's URL, or "" where the layer has none. */
    open fun getTileUrlOrEmpty(tx: Long, ty: Long, zoomLevel: Int): String = getFullTileUrl(tx, ty, zoomLevel) ?: ""

    /** The layer's stable id, kept in the saved map state; null if it has none. */
    open fun getUuid(): String? = null

    /** Renames the layer (subclasses with an id keep it here instead). */
    open fun setLayerName(newName: String?) {
        label = newName ?: ""
    }

    val isNotBusy: Boolean
        get() = !busy

    /** Builds what the layer needs to give tile URLs; called once, before the first download. */
    open fun initTileSource() {}

    @Synchronized
    fun ensureInitialized() {
        if (!isInitialized) {
            initTileSource()
            isInitialized = true
        }
    }

    /** Whether downloads use the loader's own SSL context. */
    open fun usesCustomSsl(): Boolean = false

    /** Sets the tile-server URL the layer got from the map server (or its fallback). */
    open fun assignBaseUrl(url: String?) {
        baseUrl = url
    }

    fun getDisplayName(ctx: Context): String = getLocalizedLabel(ctx)

    open fun checkForUpdate(ctx: Context, callback: TileLoadListener): Boolean {
        return false
    }

    open val infoProvider: LegendInfo?
        get() = null

    open fun configure(ctx: Context, initConfig: LayerConfig, errorReport: MessageLog?) {
        baseUrl = initConfig.baseUrl
        label = initConfig.label
        // The trailing slash lets cache keys and paths append the zoom level directly. For
        // example, "osm" becomes "osm/", giving key "osm/3/4/5". A null localCacheName stays null.
        cacheName = if (initConfig.localCacheName != null) initConfig.localCacheName + "/" else null
        tileSize = initConfig.tileSize
        maxZoomLevel = initConfig.maxZoomLevel
        imgFileExt = initConfig.imgFileExt
        // Stores the config's tileSize into tileSizePx, as tileSize above also comes from the
        // config's tileSize.
        tileSizePx = initConfig.tileSize
        isCacheable = initConfig.isCacheable
        isTiledOverlay = initConfig.isTiledOverlay
        // This clears the busy flag that the no-arg constructor sets, so isNotBusy becomes true
        // only once configure has run.
        busy = false
    }

    open fun onDetach() {
        //NOP - override if needed...
    }

    override fun toString(): String {
        return label
    }

    open fun getDataSource(): DataSource? {
        return null
    }

    open fun isValidCacheFile(ctx: Context, f: File): Boolean {
        return false
    }

    /**
     * 8 * 1024 = 8192.
     */
    open val maxCacheBytes = 8 * 1024

    /**
     * Build the cache-file-name for the given tile-info data for this layer.
     */
    open fun getTileCachePath(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // The extension is appended with no separator, so any dot must be part of imgFileExt
        // itself.
        return buildCachePathPrefix(tileX, tileY, zoomLevel).append(imgFileExt).toString()
    }

    private fun buildCachePathPrefix(tileX: Long, tileY: Long, zoomLevel: Int): StringBuilder {
        val sbTileInfo = StringBuilder("tilecache/")
        sbTileInfo.append(cacheName)
        // StringBuilder.append of a null cacheName writes "null" into the path.
        sbTileInfo.append("$zoomLevel").append("/").append("$tileX").append("/").append("$tileY")
        return sbTileInfo
    }

    /**
     * Creates the loader job for the given tile; by default a file based one.
     */
    open fun createTileJob(tile: TileDescriptor): BaseTileLoader = FileTileLoader(tile)

    /**
     * If the layer has its own view based on custom UI then return the view here.
     */
    open fun createOverlayView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View? {
        return null
    }

    /**
     * Errors are not retryable unless the creator says so.
     */
    class TileError(val errorCode: Int, val isRetryable: Boolean = false)

    interface TileLoadListener {
        enum class ErrorType {
            ERR_NO_NETWORK_RETRY, ERR_UNKNOWN, ERR_NO_TILESERVER_URL_USING_FALLBACK
        }

        fun onError(layer: TiledMapLayer, error: ErrorType, message: String?)
        fun onWarning(layer: TiledMapLayer, message: String?)
    }

    open fun getDescription(ctx: Context): String? {
        return null
    }

    open fun getTileOverlay(ctx: Context): TileDownloadHandler? {
        return null
    }

    open fun createTileSource(ctx: Context): TileError? {
        return null
    }

    /** The note about the layer (its info text) shown in the layer's legend. */
    open fun getTileError(ctx: Context): TileError? = createTileSource(ctx)

    open fun getOverlays(ctx: Context): List<NavigationEntry>? {
        // A null from createTileSource yields null here, not an empty list. A non-null TileError
        // is wrapped as a single annotated entry.
        return createTileSource(ctx)?.let {
            listOf(NavigationEntry.AnnotatedEntry(it))
        }
    }

    /**
     * The spatial reference id of the layer's projection; 3857 if there is no projection.
     */
    val srid: Int
        get() = projection?.srid ?: 3857

    /**
     * Base constructor.
     */
    protected constructor() {
        busy = true
    }

    open class LayerConfig(
        val baseUrl: String,
        val label: String,
        val localCacheName: String?,
        val imgFileExt: String?,
        val tileSize: Int,
        val maxZoomLevel: Int,
        val labelResId: Int,
        val isCacheable: Boolean,
        val isTiledOverlay: Boolean
    )

    /**
     * Constructor for normal/static tile-layers
     *
     * @param baseUrl The 'base-url' of the tile-server.
     * @param labelResId The label resource id for this layer
     * @param localCacheName The local folder-name where the tiles of this layer are being stored/maintained.
     * @param imgFileExt The file extension of the tile images.
     * @param maxZoomLevel The max zoom level supported by this layer.
     * @param tileSize Optional; default is 256.
     * @param cacheable Optional; default is 'true'; can be used to avoid caching
     * @param isTiledOverlay This layer is an overlay for tiled data?
     */
    protected constructor(
        baseUrl: String?, labelResId: Int, localCacheName: String,
        imgFileExt: String, maxZoomLevel: Int,
        tileSize: Int = 256,
        cacheable: Boolean = true,
        isTiledOverlay: Boolean = false
    ) {
        this.baseUrl = baseUrl
        this.labelResId = labelResId
        /**
         * The slash is appended here for the same reason as in configure, so getTileCachePath
         * gives "tilecache/osm/3/4/5" plus the extension.
         */
        this.cacheName = "$localCacheName/"
        this.maxZoomLevel = maxZoomLevel
        this.imgFileExt = imgFileExt
        this.tileSizePx = tileSize
        this.isCacheable = cacheable
        this.isTiledOverlay = isTiledOverlay
    }
}
