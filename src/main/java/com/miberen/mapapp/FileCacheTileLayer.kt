/*
 * Serves map tiles read from files under a local directory, with no download URL. The layer starts
 * busy. configure must run first: it builds the path builder that both the cache key and each tile
 * job's file path come from, and it clears busy only once that builder exists. A tile's cache key
 * is its local file path, and each tile job is a file loader for that path.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.TilePathBuilder
import app.util.TileSource
import com.miberen.mapapp.FileTileLoader as FileTile
import java.io.File

/**
 * A layer loading tiles from local files.
 */
class FileCacheTileLayer() : TiledMapLayer() {

    init {
        baseUrl = null
        tileSizePx = 256
        busy = true
    }

    private lateinit var localPathBuilder: TilePathBuilder

    private fun buildLocalPath(tileX: Long, tileY: Long, zoomLevel: Int): String {
        return localPathBuilder.buildPath(tileX, tileY, zoomLevel)
    }

    override fun getTileCachePath(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return null
    }

    override fun getCachedTileKey(tileX: Long, tileY: Long, zoomLevel: Int): String {
        return buildLocalPath(tileX, tileY, zoomLevel)
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return null
    }

    private var initialized = false

    override val isNotCacheable: Boolean
        get() {
            return initialized
        }

    override fun configure(ctx: Context, initConfig: TiledMapLayer.LayerConfig, log: MessageLog?) {
        super.configure(ctx, initConfig, log)

        val localTilePath = initConfig.localCacheName
        // Without a cache path the method returns early, so busy stays true and no path builder is
        // created.
        if (localTilePath == null) {
            log?.addError("An error occurred", "The path to the cache is not set!")
            return
        }
        val localTilePathFile = File(localTilePath)
        // A missing directory is only logged; configuration still goes on and the layer becomes
        // usable.
        if (!localTilePathFile.exists()) {
            log?.addError("An error occurred", "The given dir ${localTilePathFile.absolutePath} does not exist!")
        }

        cacheName = localTilePath
        isCacheable = true
        isTiledOverlay = false

        val sb = StringBuilder(localTilePath)
        // Ensures the prefix handed to the builder ends in a separator; e.g. "/sdcard/tiles"
        // becomes "/sdcard/tiles/", while "C:\tiles\" is kept as is.
        if (!localTilePath.endsWith("\\") && !localTilePath.endsWith("/")) sb.append("/")

        localPathBuilder = TileSource.DefaultTileSource(sb.toString(), initConfig.imgFileExt)

        busy = false
    }

    override val isZoomable: Boolean
        get() = cacheEnabled

    private var cacheEnabled = true

    override fun createTileJob(tile: TileDescriptor): BaseTileLoader {
        val file = File(buildLocalPath(tile.tileX, tile.tileY, tile.zoom))
        return FileTile(tile, file)
    }
}
