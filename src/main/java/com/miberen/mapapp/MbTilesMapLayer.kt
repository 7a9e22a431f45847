package com.miberen.mapapp

import mbtiles.MBTilesMetadata
import geo.BoundingBox
import java.io.File

/**
 * Show the contents of an MBTiles File.
 *
 */
class MbTilesMapLayer(mbTilesFile: File) : TiledLayerBase() {

    private var mbTiles: MBTilesMetadata? = null

    private var loadResult: TiledLayerInfo.LoadResult

    init {
        // The constructor never throws. A failure is kept in loadResult with its message, and
        // mbTiles stays null.
        loadResult = try {
            mbTiles = MBTilesMetadata(mbTilesFile)
            TiledLayerInfo.LoadResult()
        } catch (e: Exception) {
            TiledLayerInfo.LoadResult(false, e.message)
        }
    }

    /**
     * Priority is the highest zoom the file holds, or -1 if it failed to load.
     */
    override fun getPriority(): Int {
        return mbTiles?.getMaxZoom() ?: -1
    }

    override val boundingBox: BoundingBox
        get() {
            // Falls back to the whole world when the file has no bounds or failed to load.
            val bounds = mbTiles?.getBounds()
            return bounds ?: BoundingBox.world()
        }

    override val snippet: String?
        get() = mbTiles?.getDescription()

    override val minZoom: Int
        get() = mbTiles?.getMinZoom() ?: -1

    override val maxZoom: Int
        get() = mbTiles?.getMaxZoom() ?: -1

    override val style: TiledLayerInfo.LoadResult
        get() = loadResult
}
