package wmts

/** What a WMTS server offers: its layers and the tile-matrix ids of each tile-matrix set. */
class WMTSCapabilities(val layers: List<Layer>, val tileMatrixSets: Map<String, List<String>>) {

    /** A layer: its id, default style, the tile-matrix sets it is served in and its tile URL template. */
    class Layer(
        val identifier: String,
        val style: String,
        val tileMatrixSets: List<String>,
        val template: String?
    )
}
