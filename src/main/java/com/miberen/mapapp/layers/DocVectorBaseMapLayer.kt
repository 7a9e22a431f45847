/*
 * Configures a tiled base map layer through the base class constructor and reports the
 * Pacific-centre bounds as its bounding box. Its one overlay is an annotated entry built from the
 * TileError that createTileSource returns for this layer's info type.
 */
package com.miberen.mapapp.layers

import android.content.Context
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.NavigationEntry
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import res.LayerType

/**
 * Map layer for the DOC vector base map tiles.
 */
class DocVectorBaseMapLayer : BaseTiledMapLayer(LayerType.docVectorBaseMap, "nzDocVectorBasemap", ".png", 18, "nzDcVcBmp") {

    /**
     * Starts at a fixed identifier, and setLayerUuid can replace it with any value, including
     * null, which layerUuid then reports unchanged.
     */
    private var uuid: String? = "5d675416-06a6-44ce-aa3f-50acedc95db7"

    private var tileSource: BoundingBox = MapBounds.getBoundsPacificCenter()

    override val boundingBox: BoundingBox
        get() = tileSource

    override val layerUuid: String?
        get() = uuid

    override fun createTileSource(ctx: Context): TiledMapLayer.TileError {
        return TiledMapLayer.TileError(LayerType.docVectorBaseMapInfo)
    }

    override fun getOverlays(ctx: Context): List<NavigationEntry>? {
        return listOf(NavigationEntry.AnnotatedEntry(createTileSource(ctx)))
    }

    override fun setLayerUuid(layerUuid: String?) {
        this.uuid = layerUuid
    }
}
