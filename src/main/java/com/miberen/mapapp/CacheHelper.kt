package com.miberen.mapapp

import android.content.Context

/**
 * The tile-server settings of an online layer: the base URL the map server names for [atlId]
 * (see [ServerTileInfo]), else [fallbackBaseUrl] once the request failed.
 */
class CacheHelper(layer: TiledMapLayer, atlId: String, fallbackBaseUrl: String?) {

    private val serverInfo = ServerTileInfo(layer, atlId, fallbackBaseUrl)

    @Volatile
    private var requested = false

    fun getBaseUrl(): String? = serverInfo.tileUrl

    /** The suffix the map server gave for the tile URLs, or null. */
    val sourceName: String?
        get() = serverInfo.suffix

    /** True while the map server was asked and has not named the tile server yet: no tile URL can be formed. */
    val isZoomable: Boolean
        get() = requested && serverInfo.isPending

    /** Asks the map server for the tile server unless it already answered; [listener] hears the outcome. */
    fun checkForUpdate(ctx: Context, listener: TiledMapLayer.TileLoadListener): Boolean {
        if (!serverInfo.isPending) return false
        requested = true
        return serverInfo.load(ctx, listener)
    }
}
