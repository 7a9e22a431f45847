package wmts

/** The tiles of a WMTS layer in tile-matrix set [tileMatrixSet]: the first layer offered in that set. */
class WMTSLayerConfig(capabilities: WMTSCapabilities, val tileMatrixSet: String) {

    val layer: WMTSCapabilities.Layer? =
        capabilities.layers.firstOrNull { tileMatrixSet in it.tileMatrixSets && it.template != null }

    /** The tile-matrix id of each zoom level. */
    val matrixIds: List<String> = capabilities.tileMatrixSets[tileMatrixSet] ?: emptyList()
}
