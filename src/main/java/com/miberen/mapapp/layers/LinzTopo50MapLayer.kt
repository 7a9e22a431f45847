/*
 * Configures a Topo50 tiled layer with an online OSM-style source, a default bounding box of its
 * own and the wide Pacific box as its overlay source. Tile availability is decided by testing the
 * tile against two Pacific boxes, east first and then west. The overlay list holds one annotated
 * entry made from this layer's info TileError.
 */
package com.miberen.mapapp.layers

import android.content.Context
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.BaseTileSource
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.NavigationEntry
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import res.LayerType

/**
 * The LINZ Topo50 tiles.
 */
class LinzTopo50MapLayer : BaseTiledMapLayer(
    LayerType.linzTopo50,
    "NZTopo50Linz",
    ".atlp",
    20,
    "nz_tp50l"
) {

    private var uuid: String? = "cc522505-9257-451b-8363-6617c8fd9538"

    private var tileSource: BoundingBox = BoundingBox.createDefault()

    private val overlaySource: BoundingBox = MapBounds.getBoundsPacificWide()

    override val boundingBox: BoundingBox
        get() = tileSource

    /**
     * Short-circuits: a tile inside the east box returns true without the west test. Otherwise the
     * west result decides, so a tile in neither box is unavailable at every zoom level, with no
     * low-zoom exemption.
     */
    override fun isTileAvailable(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        return if (isTileInBounds(MapBounds.getBoundsPacificEast(), tileX, tileY, zoomLevel)) true
        else isTileInBounds(MapBounds.getBoundsPacificWest(), tileX, tileY, zoomLevel)
    }

    override fun getOnlineSource(): BaseTileSource.OsmTileSource? {
        return BaseTileSource.OsmTileSource(
            "http://tiles-a.data-cdn.linz.govt.nz/services;key=YOUR_API_KEY/tiles/v4/layer=50767/EPSG:3857/",
            ".png"
        )
    }

    override fun getOverlaySource(): BoundingBox? {
        return overlaySource
    }

    override val layerUuid: String?
        get() = uuid

    override fun createTileSource(ctx: Context): TiledMapLayer.TileError {
        return TiledMapLayer.TileError(LayerType.linzTopo50Info)
    }

    override fun getOverlays(ctx: Context): List<NavigationEntry>? {
        return listOf(NavigationEntry.AnnotatedEntry(createTileSource(ctx)))
    }

    override fun setLayerUuid(layerUuid: String?) {
        this.uuid = layerUuid
    }
}
