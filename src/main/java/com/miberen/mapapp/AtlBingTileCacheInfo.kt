/*
 * Describes Bing tile layers for the tile cache. Each layer's tile URL comes from a Bing tile
 * source that initTileSource builds from the inherited base URL, and no URL is available while
 * that base URL is null. The attribution starts as the constructor value and is replaced by
 * setLayerName. There are two fixed layers, road and aerial, and both use max zoom 19.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import res.AppStrings
import app.util.ErrorLogger

abstract class AtlBingTileCacheInfo(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    atlId: String,
    attribution: String?,
    private val secureLinks: Boolean
) : AtlTileCacheInfo(labelResId, localCacheName, imgFileExt, maxZoom, false, atlId) {

    /**
     * Null until initTileSource runs with a non-null base URL; getTileUrl returns null until then.
     */
    private var urlProvider: BaseTileSource.BingTileSource? = null
    private var attribution: String? = attribution

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        return urlProvider?.formatValue(tileX, tileY, zoom)
    }

    override fun getAttribution() = attribution

    override fun initTileSource() {
        if (baseUrl != null) {
            urlProvider = BaseTileSource.BingTileSource(baseUrl!!, cacheHelper.sourceName, true)
        } else {
            ErrorLogger.d("AtlBingTileCacheInfo: baseURL is null !!!")
        }
    }

    override fun createOverlayView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View? {
        return inflater.inflate(LayoutIds.bing_maps_cache_overlay, group, false)
    }

    /**
     * Replaces the attribution given to the constructor, so getAttribution returns the layer name
     * from then on.
     */
    override fun setLayerName(layerName: String?) {
        this.attribution = layerName
    }

    class BRoadTC : AtlBingTileCacheInfo(
        AppStrings.bingRoad, "ve_road", ".png", 19,
        "brd", "cee040e2-a47e-4ac7-a2be-b1a80ae20b41", true
    )

    class BAerialTC : AtlBingTileCacheInfo(
        AppStrings.bingAerial, "ve_aerial", ".jpg", 19,
        "baerl", "43597635-f557-4c80-a278-c6c421609fcd", true
    )
}
