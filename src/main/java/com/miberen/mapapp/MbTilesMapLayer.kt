/*
 * Shows an MBTiles file as a tiled layer: the constructor reads its metadata once, and each getter
 * falls back to -1, null or world bounds if that read failed.
 */
package com.miberen.mapapp

import mbtiles.MBTilesMetadata
import geo.BoundingBox
import java.io.File
import com.miberen.mapapp.MapItemBase as TiledLayerBase

/**
 * Show the contents of an MBTiles File.
 *
 */
class MbTilesMapLayer(mbTilesFile: File) : TiledLayerBase() {

    private var mbTiles: MBTilesMetadata? = null

    private var loadResult: TiledLayerInfo.LoadResult

    init {
        // Any exception leaves mbTiles null and becomes a failed LoadResult carrying its message,
        // which getStyle returns.
        loadResult = try {
            mbTiles = MBTilesMetadata(mbTilesFile)
            TiledLayerInfo.LoadResult()
        } catch (e: Exception) {
            TiledLayerInfo.LoadResult(false, e.message)
        }
    }

    override fun getPriority(): Int {
        return mbTiles?.getMaxZoom() ?: -1
    }

    override fun getBoundingBox(): BoundingBox {
            val bounds = mbTiles?.getBounds()
            return bounds ?: BoundingBox.world()
    }

    override fun getSnippet(): String? = mbTiles?.getDescription()

    override fun getMinZoom(): Int = mbTiles?.getMinZoom() ?: -1

    override fun getMaxZoom(): Int = mbTiles?.getMaxZoom() ?: -1

    override fun getStyle(): TiledLayerInfo.LoadResult = loadResult
}
