package com.miberen.mapapp

/** Creates the tile-URL builder of a URL scheme: "osm" (z/x/y), "zyx" (z/y/x) or "tms" (z/x/y, rows from the south). */
object TileSourceFactory {

    @JvmStatic
    fun create(type: String, baseUrl: String, suffix: String? = null): LocationStatusProvider = when (type) {
        "osm" -> BaseTileSource.OsmTileSource(baseUrl, suffix)
        "zyx" -> BaseTileSource.ZyxTileSource(baseUrl, suffix)
        "tms" -> BaseTileSource.TmsTileSource(baseUrl, suffix)
        else -> throw IllegalArgumentException("Unknown tile source type $type")
    }
}
