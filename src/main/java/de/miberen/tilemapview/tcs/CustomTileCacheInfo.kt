package de.miberen.tilemapview.tcs

import android.content.Context
import geo.BoundingBox
import app.util.ErrorLogger
import com.miberen.mapapp.BaseTileLoader
import com.miberen.mapapp.MessageLog as ErrorHandler
import com.miberen.mapapp.LocationStatusProvider
import com.miberen.mapapp.TileDescriptor
import com.miberen.mapapp.TileOobLayer
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TileSourceFactory as UrlBuilderFactory
import kotlin.math.max

/**
 * Tile cache info whose tile URLs are built by a configurable URL builder.
 */
class CustomTileCacheInfo : TileOobLayer() {

    /**
     * If a coverage area has been set, store it here.
     */
    private var pendingCacheInfo: BoundingBox? = null

    override var coverageBounds: BoundingBox
        get() = pendingCacheInfo ?: BoundingBox.default()
        set(value) { pendingCacheInfo = value }

    lateinit var urlBuilder: LocationStatusProvider
        private set

    /**
     * Builds the URL of the given tile and logs it.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        // urlBuilder is lateinit and only set in configure, so a call before configure throws
        // UninitializedPropertyAccessException.
        val url = urlBuilder.formatValue(tx, ty, zoomLevel)
        ErrorLogger.i(url)
        return url
    }

    override fun configure(
        ctx: android.content.Context,
        initConfig: TiledMapLayer.LayerConfig,
        errorReport: ErrorHandler?
    ) {
        super.configure(ctx, initConfig, errorReport)

        // Only CustomInitConfig carries urlScheme and cacheId; any other config is rejected after
        // the base configuration has run.
        if (initConfig !is CustomInitConfig) {
            throw IllegalArgumentException("init config must be of type CustomTCInitConfig!")
        }

        // The builder is created from the scheme, base URL and optional cache id, and later
        // supplies the provider name and tile size.
        urlBuilder = UrlBuilderFactory.create(
            initConfig.urlScheme,
            initConfig.baseUrl,
            initConfig.cacheId
        )

        baseUrl = urlBuilder.getProviderName()
        // The larger of the two sizes wins; for example, a configured 256 and a builder count of
        // 512 give 512.
        tileSize = max(initConfig.tileSize, urlBuilder.getCount())

        pendingCacheInfo = initConfig.cacheInfo
    }

    class CustomInitConfig(
        val urlScheme: String,
        baseUrl: String,
        val cacheId: String?,
        label: String,
        localCacheName: String,
        imgFileExt: String?,
        cacheInfo: BoundingBox?,
        tileSize: Int,
        maxZoomLevel: Int,
        labelResId: Int,
        cacheable: Boolean,
        tiledOverlay: Boolean
    ) :
        TiledMapLayer.LayerConfig(
            baseUrl,
            label,
            localCacheName,
            imgFileExt,
            tileSize,
            maxZoomLevel,
            labelResId,
            cacheable,
            tiledOverlay
        ) {

        /**
         * A null cache area falls back to BoundingBox.default(), so this property is never null.
         */
        val cacheInfo: BoundingBox = cacheInfo ?: BoundingBox.default()
    }

    /**
     * Create a concurrent tile load job.
     *
     * @param tile The tile to be loaded.
     * @return The fully configured tile load job.
     */
    override fun createTileJob(tile: TileDescriptor): BaseTileLoader {
        // The OOB loader is used only when isNotBusy holds and isCovered reports false. appContext
        // must be set by then, or !! throws.
        return if (isNotBusy && !isCovered(tile.x, tile.y, tile.zoom)) {
            TileOobLayer.OobTileLoader(appContext!!, tile, oobTileAssetName)
        } else super.createTileJob(tile)
    }
}
