package com.miberen.mapapp

/**
 * A layer whose tile server the app's map server names ([ServerTileInfo]): it builds its tile
 * source again when the answer (or, after an error, the fallback URL) arrives.
 */
interface TileConfigListener {

    /** Builds the layer's tile source from its current base URL. */
    fun initTileSource()

    /** The map server gave no tile server; [errMsg] tells why. */
    fun onLoadError(errMsg: String)

    fun onTileServerInfoLoaded() = initTileSource()

    fun onTileServerError(msg: String?) = onLoadError(msg ?: "")
}
