/*
 * Shares one WMS endpoint among several recreation overlays. Each nested subclass passes its title
 * resource, cache directory, layer name and server-side layer id. The base turns that id into both
 * the tile source and the legend. createTileSource builds a transparent WMS 1.1.1 PNG source
 * wrapped in HorizontalAlign, and getTileUrl logs every URL the parent generates. The constructor
 * is private, so the nested classes are the only subclasses.
 */
package com.miberen.mapapp.overlays

import geo.BoundingBox
import app.util.ErrorLogger
import datasource.DataSource
import wms.HorizontalAlign
import wms.WmsLegend
import wms.WmsSource
import wms.WmsVersion
import android.content.Context
import com.miberen.mapapp.LocationStatusProvider
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.NavigationEntry
import com.miberen.mapapp.OverlayBase
import com.miberen.mapapp.TiledMapLayer
import res.LayerIds

/**
 * Abstract class of the WMS overlays offered from the DOC.
 */
abstract class DocRecreationOverlaysBase private constructor(overlayName: Int, cacheDirName: String, layerName: String, private val layerId: String) : OverlayBase(overlayName, cacheDirName, ".png", 18, layerName) {

    /**
     * Assigning bounds throws AbstractMethodError, so each subclass keeps this region unless it
     * overrides the getter, as DocFishingOverlay does.
     */
    override var bounds: BoundingBox = MapBounds.boundsPacificCenter
        set(_) = throw AbstractMethodError()

    private val wmsUrl = "https://mapserver.doc.govt.nz:443/arcgis/services/DOCMaps/DOCMaps/MapServer/WmsServer?"

    init {
        // Every overlay built on this base is tiled, is not cacheable and uses tileSize 7.
        tiledOverlay = true
        tileSize = 7
        isCacheable = false
    }

    class DocTracksOverlay : DocRecreationOverlaysBase(LayerIds.docTracks, "NzDocTracks", "nz_dc_trcks", "19") {

        override fun createLayer(ctx: Context): TiledMapLayer.TileError {
            return TiledMapLayer.TileError(LayerIds.docTracksInfo)
        }
    }

    class DocFishingOverlay : DocRecreationOverlaysBase(LayerIds.docFishing, "NzDocFishin", "nz_dc_fshng", "18") {
        /**
         * Narrower fixed region for this layer, in the same argument order as MapFileInfo's
         * BoundingBox call: max latitude, max longitude, min latitude, min longitude.
         */
        private val bounds2 = BoundingBox(
                -38.550506,
                176.284061,
                -39.429412,
                175.511007)

        override var bounds: BoundingBox
            get() = bounds2
            set(_) = throw AbstractMethodError()

        override fun createLayer(ctx: Context): TiledMapLayer.TileError {
            return TiledMapLayer.TileError(LayerIds.docFishingInfo)
        }
    }

    class DocHutsOverlay : DocRecreationOverlaysBase(LayerIds.docHuts, "NzDocHuts", "nz_dc_hts", "20") {
        /**
         * Overrides the inherited legend with null for this layer only.
         */
        override val legend: DataSource?
            get() = null

        override fun createLayer(ctx: Context): TiledMapLayer.TileError {
            return TiledMapLayer.TileError(LayerIds.docHutsInfo)
        }
    }

    class DocManagedCampsitesOverlay : DocRecreationOverlaysBase(LayerIds.docManagedCampsites, "NzDocCampsites", "nz_dc_cmp_s", "22") {

        override fun createLayer(ctx: Context): TiledMapLayer.TileError {
            return TiledMapLayer.TileError(LayerIds.docManagedCampsitesInfo)
        }
    }

    class DocCampingRestrictionsOverlay : DocRecreationOverlaysBase(LayerIds.docCampingRestrictions, "NzDocCampingRestr", "nz_dc_cmp_r", "21") {
        override fun createLayer(ctx: Context): TiledMapLayer.TileError {
            return TiledMapLayer.TileError(LayerIds.docCampingRestrictionsInfo)
        }
    }

    override fun createTileSource(): LocationStatusProvider {
        // layerId selects the server layer, and transparency lets the base map show through
        // between drawn features.
        val src = WmsSource(WmsVersion.V1_1_1, wmsUrl, 432623857, layerId, "image/png")
        src.setTransparent(true)
        return HorizontalAlign(src)
    }

    override fun getTileUrl(x: Long, y: Long, z: Int): String {
        val url = super.getTileUrl(x, y, z)
        ErrorLogger.info("doc url: $url")
        return url
    }

    override fun getLegendItems(ctx: Context): List<NavigationEntry> {
        // The legend is requested for the same layer id the tiles use.
        return listOf<NavigationEntry>(WmsLegend(wmsUrl, layerId))
    }

}
