package com.miberen.mapapp

import android.content.Context
import datasource.DataSource
import datasource.SimpleDataSource
import geo.BoundingBox
import java.io.File

/**
 * A tiled overlay shown over the base map within [bounds]: its tiles come from
 * [createTileSource] (e.g. a WMS layer), else from the tile server the map server names for
 * [serverId]. [createLayer] gives its info note, [getLegendItems] its legend.
 */
abstract class OverlayBase(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    serverId: String
) : BaseTiledMapLayer(labelResId, localCacheName, imgFileExt, maxZoomLevel, serverId) {

    /** The area the overlay covers. */
    abstract var bounds: BoundingBox

    override val boundingBox: BoundingBox
        get() = bounds

    var tiledOverlay: Boolean
        get() = isTiledOverlay
        @JvmName("assignTiledOverlay")
        set(value) {
            isTiledOverlay = value
        }

    private var uuid: String? = null

    override val layerUuid: String?
        get() = uuid

    override fun setLayerUuid(layerUuid: String?) {
        uuid = layerUuid
    }

    init {
        isTiledOverlay = true
    }

    /** The source building the tile URLs; null if the map server names the tile server. */
    open fun createTileSource(): LocationStatusProvider? = null

    override fun getOnlineSource(): LocationStatusProvider? = createTileSource()

    /** The overlay's info note; null if it has none. */
    open fun createLayer(ctx: Context): TiledMapLayer.TileError? = null

    override fun createTileSource(ctx: Context): TiledMapLayer.TileError? = createLayer(ctx)

    override fun getDescription(ctx: Context): String? = createLayer(ctx)?.let { ctx.getString(it.errorCode) }

    override val legend: DataSource?
        get() = SimpleDataSource(label, serverId)

    /** The legend: by default the info note. */
    open fun getLegendItems(ctx: Context): List<NavigationEntry> =
        createLayer(ctx)?.let { listOf(NavigationEntry.AnnotatedEntry(it)) } ?: emptyList()

    /** The legend entries, or only the info note for an overlay without a legend. */
    override fun getOverlays(ctx: Context): List<NavigationEntry>? =
        if (legend != null) getLegendItems(ctx) else createLayer(ctx)?.let { listOf(NavigationEntry.AnnotatedEntry(it)) }

    /** Whether the cached tile [file] is too old to be shown; by default tiles never expire. */
    open fun isExpired(ctx: Context, file: File): Boolean = false

    override fun isValidCacheFile(ctx: Context, f: File): Boolean = !isExpired(ctx, f)

    /** The tile URL, "" outside [bounds] or while the tile server is unknown. */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String = super.getTileUrl(tx, ty, zoomLevel) ?: ""
}
