/*
 * Defines a map layer that builds its tile source from a WMS-style configuration wrapped in a TMS
 * tile source, and whose layer identifier can be replaced at runtime.
 */
package com.miberen.mapapp

import res.AppStrings

import wms.WmsSource as BaseTileSourceConfiguration
import wms.TMSTileSource
import wms.WmsVersion as TileServerType

class AtlEarthAtNightTileCacheInfo : AtlTileCacheInfo(
    AppStrings.earthAtNight,
    "EarthAtNight",
    ".jpg",
    8,
    true,
    "atlean"
) {

    /**
     * Starts as a fixed identifier; setLayerName replaces it, and getUuid returns whatever was set
     * last, including null.
     */
    private var uuid: String? = "08796f46-39a1-4732-948d-55a3898f40a2"

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return tileSource?.formatValue(tx, ty, zoomLevel)
    }

    override fun getUuid(): String? {
        return uuid
    }

    override fun setLayerName(newName: String?) {
        this.uuid = newName
    }

    override fun initTileSource() {
        // When baseUrl is null nothing is assigned, so tileSource keeps its previous value, and
        // getTileUrl returns null if it was never set.
        baseUrl?.also {
            tileSource = TMSTileSource(
                BaseTileSourceConfiguration(
                    TileServerType.V1_1_1,
                    it,
                    900913,
                    "earth_at_night_v2",
                    "image/jpeg"
                )
            )
        }
    }

}
