/*
 * Configures a nautical chart tiled layer that has no online source and no availability override
 * of its own. It reports the default bounding box and a replaceable identifier, and its single
 * overlay is an annotated entry wrapping the TileError for its info type.
 */
package com.miberen.mapapp.layers

import android.content.Context
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.NavigationEntry
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import res.LayerType

/**
 * Nautical chart (RNC) layer for New Zealand.
 */
class NZMarinerRNCMapLayer : BaseTiledMapLayer(
    LayerType.nzMarinerRnc,
    "NzRNC",
    ".jpg",
    18,
    "nzrnc"
) {

    /**
     * Replaced by setLayerUuid, which also accepts null.
     */
    private var uuid: String? = "4d4e76ba-cf3d-41bc-991e-790ad42103b4"

    private var tileSource: BoundingBox = BoundingBox.createDefault()

    override val boundingBox: BoundingBox
        get() = tileSource

    override val layerUuid: String?
        get() = uuid

    override fun createTileSource(ctx: Context): TiledMapLayer.TileError {
        return TiledMapLayer.TileError(LayerType.nzMarinerRncInfo)
    }

    override fun getOverlays(ctx: Context): List<NavigationEntry>? {
        return listOf(NavigationEntry.AnnotatedEntry(createTileSource(ctx)))
    }

    override fun setLayerUuid(layerUuid: String?) {
        this.uuid = layerUuid
    }
}
