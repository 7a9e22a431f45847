/*
 * Decodes one tile image from disk into the tile cache as a task. load() stores the provider and
 * listener. run() then reads either the file given to the constructor or the provider's file for
 * the tile, and reports the result through the provider. Every path through run() releases the
 * tile.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.util.ErrorLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Load a tile from file.
 */
open class FileTileLoader(tile: TileDescriptor, private val file: File? = null) : BaseTileLoader(tile) {

    protected lateinit var fsProvider: FileSystemProvider
    protected lateinit var loadCallback: OverlayListener

    /**
     * This must be called before run(), because run() reads both lateinit fields.
     */
    override fun load(fsProvider: FileSystemProvider, cb: OverlayListener) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    override fun run() {
        val tileFile = file ?: fsProvider.getTileFile(tile)
        if (tileFile == null) {
            // There is no file for the tile, so code 2 is reported and the tile is released here,
            // because the return skips the finally below.
            fsProvider.notifyResult(loadCallback, 2, tile)
            fsProvider.releaseTile(tile)
            return
        }

        try {
            var fileDeleted = false
            FileInputStream(tileFile).use { fis ->
                val bm = BitmapFactory.decodeStream(fis)
                if (bm == null) {
                    ErrorLogger.log("Deleted corrupted tile " + tileFile.absolutePath)
                    // Corrupted file ! delete.
                    fileDeleted = true
                } else {
                    fsProvider.cacheTile(tile, CachedTile(bm))
                }
            }
            // Deletion waits until use has closed the stream. A corrupt file is still reported
            // with code 1, the same as a decoded one.
            if (fileDeleted && tileFile.delete()) {
                ErrorLogger.log("Tile file deleted !!")
            }
            fsProvider.notifyResult(loadCallback, 1, tile)
        } catch (e: FileNotFoundException) {
            ErrorLogger.logException(e)
            fsProvider.notifyResult(loadCallback, 2, tile)
        } catch (e: IOException) {
            ErrorLogger.logException(e)
            fsProvider.notifyResult(loadCallback, 2, tile)
        } catch (e: OutOfMemoryError) {
            ErrorLogger.logException(e)
            // If decoding runs out of memory, a separate notification is sent instead of code 2.
            fsProvider.notifyOutOfMemory(loadCallback, tile)
        } finally {
            fsProvider.releaseTile(tile)
        }
    }
}
