/*
 * Describes ESRI tile layers. Tile URLs are formatted by a tile source that initTileSource builds
 * from the base URL with the "zyx" pattern. The attribution starts as the constructor value and
 * can be replaced by setLayerName. There are three fixed layers, street, aerial and topographic,
 * each with max zoom 19 and its own file extension.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import res.AppStrings

/**
 * ESRI provides some map tile services.
 */
abstract class AtlESRITileCacheInfo(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    atlId: String,
    attribution: String?
) : AtlTileCacheInfo(labelResId, localCacheName, imgFileExt, maxZoom, true, atlId) {

    private var attribution: String? = attribution

    /**
     * Marked as initialized and not cacheable as soon as it is constructed, before any tile source
     * exists.
     */
    init {
        isInitialized = true
        isCacheable = false
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        return tileSource?.formatValue(tileX, tileY, zoom)
    }

    override fun getAttribution() = attribution

    /**
     * With a null base URL the tile source is left unchanged, so getTileUrl can still return null.
     */
    override fun initTileSource() {
        baseUrl?.let {
            tileSource = TileSourceFactory.create("zyx", it)
        }
    }

    override fun createOverlayView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View? {
        val view = inflater.inflate(LayoutIds.esri_maps_cache_overlay, group, false)

        return view
    }

    override fun setLayerName(layerName: String?) {
        this.attribution = layerName
    }

    class ESStreetTC : AtlESRITileCacheInfo(
        AppStrings.esriStreet, "esriStreet", ".jpeg", 19, "es_str",
        "17b0839c-1fff-43dc-a782-1dbb51c5ac8d"
    )

    class ESSatTC : AtlESRITileCacheInfo(
        AppStrings.esriAerial, "esriAerial", ".jpg", 19, "es_sat",
        "266378ee-a665-4740-a405-24973eeb0468"
    )

    class ESTopoTC : AtlESRITileCacheInfo(
        AppStrings.esriTopo, "esriTopo", ".png", 19, "es_top",
        "f424bf4e-3729-4740-bb5e-1332475cdcf7"
    )
}
