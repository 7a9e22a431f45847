package com.miberen.mapapp

import java.io.File

/**
 * What a tile job needs from the loader running it: the tile's cache file, the memory cache and the
 * way to report its result.
 */
interface FileSystemProvider {

    /** The existing cache file of the tile, or null if there is none. */
    fun getTileFile(tile: TileDescriptor): File?

    fun cacheTile(tile: TileDescriptor, cachedTile: CachedTile)

    /** Reports the result code (1 loaded, 2 not readable, 4 not retrieved) to the callback. */
    fun notifyResult(callback: OverlayListener, result: Int, tile: TileDescriptor)

    fun notifyOutOfMemory(callback: OverlayListener, tile: TileDescriptor)

    /** Called when the job for the tile has ended. */
    fun releaseTile(tile: TileDescriptor)
}
