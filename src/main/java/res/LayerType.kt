/*
 * Constant aliases of string resource ids for base-map layers, paired as a name and an Info
 * description. nzTopo50 has only a name and is a different resource from linzTopo50.
 */
package res

import com.miberen.mapapp.R

/** Names and descriptions of the base-map layers. */
object LayerType {
    const val docVectorBaseMap = R.string.layer_doc_vector_base_map
    const val docVectorBaseMapInfo = R.string.layer_doc_vector_base_map_info
    const val linzAerialImagery = R.string.layer_linz_aerial_imagery
    const val linzAerialImageryInfo = R.string.layer_linz_aerial_imagery_info
    const val linzTopo50 = R.string.layer_linz_topo50
    const val linzTopo50Info = R.string.layer_linz_topo50_info
    const val linzTopoBaseMap = R.string.layer_linz_topo_base_map
    const val linzTopoBaseMapInfo = R.string.layer_linz_topo_base_map_info
    const val nzMarinerRnc = R.string.layer_nz_mariner_rnc
    const val nzMarinerRncInfo = R.string.layer_nz_mariner_rnc_info
    const val nzTopo50 = R.string.layer_nz_topo50
}
