package com.miberen.mapapp

import java.io.File

/**
 * A tile loader backed by the file cache: tiles are stored as `tilecache/<cache>/<z>/<x>/<y><ext>`
 * under [appCacheRoot] (tiles of older installs are also read from [sdcardRoot]).
 */
abstract class FileTileCache(val appCacheRoot: File, val sdcardRoot: File) : FileSystemProvider {

    abstract val pending: Collection<TileTask>

    abstract val pendingCount: Int

    /** Downloads the tile from its server into the cache. */
    abstract fun retrieveTile(tile: TileDescriptor, callback: OverlayListener)

    abstract fun submitRunnable(tile: TileDescriptor, retrieveRunnable: TileTask2)

    abstract fun cacheBitmap(tile: TileDescriptor, bmp: CachedTile)

    abstract fun removeTask(tile: TileDescriptor)

    abstract fun notifyTileFailed(callback: OverlayListener, cacheIdx: Int, tile: TileDescriptor)

    abstract fun shutdownExecutor()

    abstract fun cancelAll(restart: Boolean)

    /** The cache file the tile is stored in (its folders are created), or null if the layer keeps no cache file. */
    fun getCacheFile(tile: TileDescriptor): File? = tile.getCacheFile(appCacheRoot)

    /**
     * Loads a tile for the map: from its cache file when there is one (so it works offline), from its
     * server otherwise. Layers without server (out-of-coverage tiles, local files) run their own job.
     * The callback gets [OverlayListener.notifyChanged] with 1 once the tile is in the memory cache.
     */
    fun loadTile(tile: TileDescriptor, callback: OverlayListener) {
        if (getTileFile(tile) == null && tile.url != null) {
            retrieveTile(tile, callback)
            return
        }
        val job = tile.layer.createTileJob(tile)
        job.load(this, callback)
        submitRunnable(tile, job)
    }

    override fun getTileFile(tile: TileDescriptor): File? =
        tile.findExistingFile(appCacheRoot) ?: tile.cachePath?.let { File(sdcardRoot, it) }?.takeIf { it.isFile }

    override fun cacheTile(tile: TileDescriptor, cachedTile: CachedTile) = cacheBitmap(tile, cachedTile)

    override fun notifyResult(callback: OverlayListener, result: Int, tile: TileDescriptor) =
        notifyTileFailed(callback, result, tile)

    override fun notifyOutOfMemory(callback: OverlayListener, tile: TileDescriptor) {
        cacheBitmap(tile, CachedTile(CachedTile.Status.Error_LoadBitmap))
        notifyTileFailed(callback, 2, tile)
    }

    override fun releaseTile(tile: TileDescriptor) = removeTask(tile)
}
