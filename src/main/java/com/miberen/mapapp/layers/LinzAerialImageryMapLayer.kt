/*
 * Configures a tiled imagery layer that also supplies an online OSM-style tile source, built from
 * a base path and a suffix that carries a query string. Its own bounding box is the default box,
 * while getOverlaySource reports the wider Pacific bounds. getOverlays wraps the info TileError
 * from createTileSource in a single annotated entry.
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
 * Aerial imagery provided by LINZ.
 */
class LinzAerialImageryMapLayer : BaseTiledMapLayer(LayerType.linzAerialImagery, "NzAerial", ".png", 20, "nzaer2") {

    private var uuid: String? = "85b5ad56-81d8-42b3-9015-74fa57b26c3a"

    private var tileSource: BoundingBox = BoundingBox.createDefault()

    private val overlaySource: BoundingBox = MapBounds.getBoundsPacificWide()

    override val boundingBox: BoundingBox
        get() = tileSource

    /**
     * A new source object is built on each call. The second argument holds the format extension
     * together with the query parameter, so both travel as one suffix.
     */
    override fun getOnlineSource(): BaseTileSource.OsmTileSource? {
        return BaseTileSource.OsmTileSource(
            "https://basemaps.linz.govt.nz/v1/tiles/aerial/EPSG:3857/",
            ".webp?api=YOUR_API_KEY"
        )
    }

    override fun getOverlaySource(): BoundingBox? {
        return overlaySource
    }

    override val layerUuid: String?
        get() = uuid

    override fun createTileSource(ctx: Context): TiledMapLayer.TileError {
        return TiledMapLayer.TileError(LayerType.linzAerialImageryInfo)
    }

    override fun getOverlays(ctx: Context): List<NavigationEntry>? {
        return listOf(NavigationEntry.AnnotatedEntry(createTileSource(ctx)))
    }

    override fun setLayerUuid(layerUuid: String?) {
        this.uuid = layerUuid
    }
}
