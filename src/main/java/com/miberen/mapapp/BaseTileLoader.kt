/*
 * Tile tasks that are given a file-system provider and a listener through load().
 */
package com.miberen.mapapp

/**
 * Base Loader-class.
 */
abstract class BaseTileLoader(tile: TileDescriptor) : TileTask2(tile) {
    abstract fun load(fsProvider: FileSystemProvider, cb: OverlayListener)
}
