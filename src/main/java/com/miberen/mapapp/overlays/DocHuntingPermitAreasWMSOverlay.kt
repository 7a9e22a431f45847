/*
 * Defines a tiled, half-opacity WMS overlay of hunting permit areas over a fixed region. Its
 * cached tiles expire by age, and its legend is a single annotated entry pairing the info layer
 * with a legend-image request URL.
 */
package com.miberen.mapapp.overlays

import geo.BoundingBox
import app.util.NetworkUtils
import android.content.Context
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.NavigationEntry
import com.miberen.mapapp.OverlayBase
import com.miberen.mapapp.TiledMapLayer
import res.LayerIds
import java.io.File

/**
 * Overlay for DOC Permit Areas
 */
class DocHuntingPermitAreasWMSOverlay : OverlayBase(
    LayerIds.docHuntingPermitAreas,
    "NZOhpa",
    ".png",
    18,
    "nz_ohpa"
) {

    /**
     * Assigning bounds throws AbstractMethodError, so this region cannot be replaced.
     */
    override var bounds: BoundingBox = MapBounds.boundsPacificCenter
        set(_) = throw AbstractMethodError()

    init {
        tiledOverlay = true
        opacity = 50f
    }

    override fun isExpired(ctx: Context, file: File): Boolean {
        // Tiles count as stale only while a network connection exists and the file is older than
        // 1000 * 3600 * 36 = 129,600,000 ms, i.e. 36 hours; a 40-hour-old tile is expired when
        // online but kept when offline.
        return NetworkUtils.isConnected(ctx) && System.currentTimeMillis() - file.lastModified() > (1000 * 3600 * 36)
    }

    override fun createLayer(ctx: Context): TiledMapLayer.TileError {
        return TiledMapLayer.TileError(LayerIds.docHuntingPermitAreasInfo)
    }

    override fun getLegendItems(ctx: Context): List<NavigationEntry> {
        return listOf(
            NavigationEntry.AnnotatedEntry(
                createLayer(ctx),
                "http://geoportal.doc.govt.nz/arcgis/services/GeoportalServices/DOC_Recreational_Hunting_Permit_Areas/MapServer/WMSServer?" +
                        "request=GetLegendGraphic%26version=1.3.0%26format=image/png%26layer=0"
            )
        )
    }
}
