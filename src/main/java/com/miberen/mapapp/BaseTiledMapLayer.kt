package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox

/**
 * A built-in base map: tiles of one server, cached under [localCacheName], shown within its
 * coverage. The tile URLs come from [getOnlineSource], else from the base URL the map server
 * assigns for [serverId]. Outside the coverage ([isTileAvailable]) it shows the "tile not available" tile.
 */
abstract class BaseTiledMapLayer(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    val serverId: String
) : TileOobLayer(null, labelResId, localCacheName, imgFileExt, maxZoomLevel) {

    /** The area the layer covers. */
    abstract override val boundingBox: BoundingBox

    final override var coverageBounds: BoundingBox
        get() = boundingBox
        protected set(_) = throw UnsupportedOperationException("the layer's boundingBox gives its coverage")

    abstract val layerUuid: String?

    abstract fun setLayerUuid(layerUuid: String?)

    /** The source building the layer's tile URLs, or null if the map server assigns them. */
    open fun getOnlineSource(): LocationStatusProvider? = null

    /** The area where the layer may be used as an overlay, or null. */
    open fun getOverlaySource(): BoundingBox? = null

    private var onlineSource: LocationStatusProvider? = null

    private val tileMath = TileMath()
    private val tileBox = BoundingBox()

    private val serverSettings by lazy { CacheHelper(this, serverId, null) }

    override fun initTileSource() {
        onlineSource = getOnlineSource()
    }

    /** Asks the map server for the tile server of [serverId], unless the layer builds its own URLs or knows it. */
    override fun checkForUpdate(ctx: Context, callback: TileLoadListener): Boolean {
        if (isInitialized && onlineSource != null || !baseUrl.isNullOrBlank()) return false
        return serverSettings.checkForUpdate(ctx, callback)
    }

    /** Whether the server has the tile; by default a tile within [boundingBox]. */
    open fun isTileAvailable(tileX: Long, tileY: Long, zoomLevel: Int): Boolean =
        isTileInBounds(boundingBox, tileX, tileY, zoomLevel)

    /** A tile is covered where [isTileAvailable] says so (the NZ layers ask [MapBounds]). */
    override fun isCovered(tileX: Long, tileY: Long, zoom: Int): Boolean = isTileAvailable(tileX, tileY, zoom)

    /** Whether the tile overlaps the box; boxes reaching over the date line (east > 180, west < -180) count on both sides. */
    @Synchronized
    protected fun isTileInBounds(box: BoundingBox, tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        val north = tileMath.tileYToLat(tileY, zoomLevel, tileSizePx)
        val south = tileMath.tileYToLat(tileY + 1, zoomLevel, tileSizePx)
        val west = tileMath.tileXToLon(tileX, zoomLevel, tileSizePx)
        val east = tileMath.tileXToLon(tileX + 1, zoomLevel, tileSizePx)
        if (box.intersects(tileBox.set(north, east, south, west))) return true
        if (box.east > 180.0 && box.intersects(tileBox.set(north, east + 360.0, south, west + 360.0))) return true
        return box.west < -180.0 && box.intersects(tileBox.set(north, east - 360.0, south, west - 360.0))
    }

    /** No URL outside the coverage, so nothing is downloaded there. */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        if (!isTileAvailable(tx, ty, zoomLevel)) return null
        ensureInitialized()
        onlineSource?.let { return it.formatValue(tx, ty, zoomLevel) }
        return if (baseUrl.isNullOrBlank()) null else super.getTileUrl(tx, ty, zoomLevel)
    }
}
