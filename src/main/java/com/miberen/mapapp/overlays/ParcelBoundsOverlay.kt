/*
 * Adds a tiled overlay of land parcel boundaries over a fixed region whose bounds cannot be
 * reassigned. Its PNG tiles come from an OsmTileSource built from a base URL and the .png
 * extension.
 */
package com.miberen.mapapp.overlays

import geo.BoundingBox
import android.content.Context
import com.miberen.mapapp.BaseTileSource
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.OverlayBase
import com.miberen.mapapp.TiledMapLayer
import res.LayerIds

/**
 * Parcel boundaries overlay
 */
class ParcelBoundsOverlay : OverlayBase(
    LayerIds.parcelBounds,
    "NZParcelBounds",
    ".png",
    19,
    "nz_opb"
) {

    /**
     * Assigning bounds throws AbstractMethodError, so this region stays fixed.
     */
    override var bounds: BoundingBox = MapBounds.boundsPacificCenter
        set(value) = throw AbstractMethodError()

    init {
        tileSize = 1
        tiledOverlay = true
    }

    override fun createTileSource(): BaseTileSource.OsmTileSource {
        return BaseTileSource.OsmTileSource(
                "http://tiles-a.data-cdn.linz.govt.nz/services;key=YOUR_API_KEY/tiles/v4/set=4769/EPSG:3857/",
                ".png"
        )
    }

    /**
     * The info layer returned here has no tile source of its own; it only carries the parcel info
     * resource id.
     */
    override fun createLayer(ctx: Context): TiledMapLayer.TileError {
        return TiledMapLayer.TileError(LayerIds.parcelBoundsInfo)
    }

}
