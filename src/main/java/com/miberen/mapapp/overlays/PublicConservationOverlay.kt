/*
 * Adds a translucent tiled overlay of public conservation areas, drawn from a map server's WMS
 * 1.1.1 endpoint and wrapped in HorizontalAlign. The overlay has fixed bounds and a one-line text
 * legend showing its title.
 */
package com.miberen.mapapp.overlays

import geo.BoundingBox
import wms.HorizontalAlign
import wms.WmsSource
import wms.WmsVersion
import android.content.Context
import com.miberen.mapapp.NavigationEntry
import com.miberen.mapapp.OverlayBase
import res.LayerIds

class PublicConservationOverlay : OverlayBase(
    LayerIds.publicConservation,
    "DocPubConservation",
    ".png",
    18,
    "nz_pcnso"
) {

    /**
     * Fixed coverage in the same argument order as MapFileInfo's BoundingBox call: max latitude,
     * max longitude, min latitude, min longitude; the bounds getter always returns it and the
     * setter throws AbstractMethodError.
     */
    private val defaultBounds =
        BoundingBox(
            -29.0303,
            179.0680,
            -52.6209,
            -179.1490)

    override var bounds: BoundingBox
        get() = defaultBounds
        set(_) = throw AbstractMethodError()

    init {
        tiledOverlay = true
        opacity = 71f
    }

    override fun createTileSource(): HorizontalAlign {
        return HorizontalAlign(
            WmsSource(
                WmsVersion.V1_1_1,
                "http://maps.example/cgi-bin/mapserv?map=/var/mapfiles/nz/nz_public_conservation_areas.map",
                900913,
                "doc-public-conservation-areas",
                "image/png"
            )
        )
    }

    override fun getLegendItems(ctx: Context): List<NavigationEntry> {
        // The legend reuses the overlay's title string resource instead of fetching a legend image
        // from the server.
        return listOf(NavigationEntry.TextEntry(ctx.getString(LayerIds.publicConservation)))
    }

}
