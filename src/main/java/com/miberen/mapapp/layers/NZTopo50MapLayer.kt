/*
 * Configures a Topo50 tiled layer that reports the Pacific-centre bounding box and the wide
 * Pacific overlay source. Instead of the annotated info entry, its only overlay is a legend asset
 * entry. Availability filters tiles by the east and west Pacific boxes only from level 8 upward.
 */
package com.miberen.mapapp.layers

import android.content.Context
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.NavigationEntry
import geo.BoundingBox
import res.LayerType

/**
 * NZTopo50 tiles.
 */
class NZTopo50MapLayer : BaseTiledMapLayer(LayerType.nzTopo50, "AtlTopoNz", ".jpg", 15, "atlnz") {

    private var uuid: String? = "f2e1c271-4a23-4c97-9369-ff16974cf9b7"

    private var tileSource: BoundingBox = MapBounds.getBoundsPacificCenter()

    override fun isTileAvailable(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        // below zoom level 8 every tile counts as available
        return if (zoomLevel >= 8 && !isTileInBounds(MapBounds.getBoundsPacificEast(), tileX, tileY, zoomLevel))
            // Reached only at level 8 or higher for a tile outside the east box, so the west box
            // alone decides; for example, a level-10 tile in neither box is unavailable.
            isTileInBounds(MapBounds.getBoundsPacificWest(), tileX, tileY, zoomLevel)
        else true
    }

    override val boundingBox: BoundingBox
        get() = tileSource

    private val overlaySource: BoundingBox = MapBounds.getBoundsPacificWide()

    override fun getOverlaySource(): BoundingBox? {
        return overlaySource
    }

    override val layerUuid: String?
        get() = uuid

    override fun getOverlays(ctx: Context): List<NavigationEntry>? {
        return listOf(
            NavigationEntry.AssetEntry("legend.html", "topo50-legend.png", "bg_gray_seamless.png")
        )
    }

    override fun setLayerUuid(layerUuid: String?) {
        this.uuid = layerUuid
    }
}
