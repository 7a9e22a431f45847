/*
 * Configures a topo base map layer whose online source is assembled at call time from a WMTS
 * capabilities document rather than a fixed tile path. getOnlineSource parses the capabilities,
 * builds a layer config from them for GLOBAL_MERCATOR and wraps that config in a WMTS tile source.
 * Availability accepts tiles inside the east or the west Pacific box. The overlay source is the
 * wide Pacific box, and getOverlays returns one annotated entry from the info TileError.
 */
package com.miberen.mapapp.layers

import android.content.Context
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.NavigationEntry
import com.miberen.mapapp.LocationStatusProvider as OnlineTileSource
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import res.LayerType
import wmts.WMTSCapabilities
import wmts.WMTSCapabilitiesParser
import wmts.WMTSLayerConfig
import wmts.WMTSTileSource

/**
 * Handles access of the LINZ NZ topo base maps provided at https://tiles.maps.linz.io/nz_topo_basemap/WMTSCapabilities.xml
 */
class LinzTopoBaseMapLayer : BaseTiledMapLayer(
    LayerType.linzTopoBaseMap,
    "LinzBaseMap",
    ".atlp",
    18,
    "nzLzTpBmp"
) {

    private var uuid: String? = "23103dc4-569d-426f-9af5-541c7216b02e"

    private var tileSource: BoundingBox = BoundingBox.createDefault()

    override val boundingBox: BoundingBox
        get() = tileSource

    private val overlaySource: BoundingBox = MapBounds.getBoundsPacificWide()

    override fun isTileAvailable(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        return if (isTileInBounds(MapBounds.getBoundsPacificEast(), tileX, tileY, zoomLevel)) true
        else isTileInBounds(MapBounds.getBoundsPacificWest(), tileX, tileY, zoomLevel)
    }

    override fun getOnlineSource(): OnlineTileSource? {
        // The layer keeps no copy of the parsed capabilities, so each call to this method starts a
        // fresh parse.
        val capa: WMTSCapabilities? = WMTSCapabilitiesParser()
            .parse("https://tiles.maps.linz.io/nz_topo_basemap/WMTSCapabilities.xml")

        // A null result from the parser makes the layer report no online source instead of
        // building a config.
        if (capa != null) {

            val dapa = WMTSLayerConfig(capa, "GLOBAL_MERCATOR")

            return WMTSTileSource(dapa)
        }

        return null
    }

    override fun getOverlaySource(): BoundingBox? {
        return overlaySource
    }

    override val layerUuid: String?
        get() = uuid

    override fun createTileSource(ctx: Context): TiledMapLayer.TileError {
        return TiledMapLayer.TileError(LayerType.linzTopoBaseMapInfo)
    }

    override fun getOverlays(ctx: Context): List<NavigationEntry>? {
        return listOf(NavigationEntry.AnnotatedEntry(createTileSource(ctx)))
    }

    override fun setLayerUuid(layerUuid: String?) {
        this.uuid = layerUuid
    }
}
