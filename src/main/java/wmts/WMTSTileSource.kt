package wmts

import com.miberen.mapapp.LocationStatusProvider

/** Tile URLs from a WMTS layer's RESTful URL template. */
class WMTSTileSource(private val config: WMTSLayerConfig) : LocationStatusProvider {

    override fun getCount(): Int = config.matrixIds.size

    override fun getProviderName(): String = config.layer?.template ?: ""

    override fun getVersion(): String = "1.0.0"

    override fun getUnit(): String = "wmts"

    override fun getThreshold(i: Int): Int = 0

    override fun getStatusCode(i: Int): Int = 0

    /** The URL of tile x/y at [zoom]; the zoom level picks the tile matrix. Null-free: "" without a template. */
    override fun formatValue(x: Long, y: Long, zoom: Int): String {
        val layer = config.layer ?: return ""
        val matrix = config.matrixIds.getOrNull(zoom) ?: zoom.toString()
        return layer.template!!
            .replace("{TileMatrixSet}", config.tileMatrixSet, ignoreCase = true)
            .replace("{TileMatrix}", matrix, ignoreCase = true)
            .replace("{TileCol}", x.toString(), ignoreCase = true)
            .replace("{TileRow}", y.toString(), ignoreCase = true)
            .replace("{Style}", layer.style, ignoreCase = true)
    }
}
