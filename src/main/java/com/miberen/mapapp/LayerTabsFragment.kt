/*
 * Builds the layer picker's tabs: position 0 lists base map layers, position 1 lists overlays, and
 * any other position is left to the base class. Each tab's buildLayerGroups asks
 * collectHiddenLayers for the hidden layers, handing it two empty lists for ids and types. It
 * drops the hidden layers from the built-in list and sorts the rest into groups by matching each
 * class name against fixed name lists. Each group goes to addLayerGroup, and the same two lists
 * are returned in the LayerGroupResult. The overlay tab also keeps only layers whose tile size
 * matches the current base map.
 */
package com.miberen.mapapp

import androidx.fragment.app.Fragment
import app.routes.LayerManager
import com.miberen.mapapp.layers.DocVectorBaseMapLayer
import com.miberen.mapapp.layers.LinzAerialImageryMapLayer
import com.miberen.mapapp.layers.LinzTopo50MapLayer
import com.miberen.mapapp.layers.LinzTopoBaseMapLayer
import com.miberen.mapapp.layers.NZMarinerRNCMapLayer
import com.miberen.mapapp.layers.NZTopo50MapLayer
import com.miberen.mapapp.overlays.DocHuntingPermitAreasWMSOverlay
import com.miberen.mapapp.overlays.DocRecreationOverlaysBase
import res.AppStrings as LayerOptionIds

class LayerTabsFragment : TabbedFragmentBase(TabbedFragmentBase.TabMode.ThreeTabs) {

    /**
     * Position 2 of the three tabs falls through to super.createFragment.
     */
    override fun createFragment(pos: Int): Fragment {
        return when (pos) {
            0 -> BuiltInLayersTab()
            1 -> OverlaysTab()
            else -> super.createFragment(pos)
        }
    }

    /**
     * The tab containing the layers.
     */
    class BuiltInLayersTab : LayerListFragmentBase() {

        override fun buildLayerGroups(
            builtInLayersLabel: String,
            layerInfosBuiltin: ArrayList<LayerManager.LayerInfo>,
            layerInfosUser: ArrayList<LayerManager.LayerInfo>?
        ): LayerGroups.LayerGroupResult {

            // These start empty and are passed to collectHiddenLayers and to every addLayerGroup
            // call, then returned as they stand, so all groups share one pair of lists.
            val invisiblesIds: ArrayList<Long> = arrayListOf()
            val invisibleTypes: ArrayList<String> = arrayListOf()

            // The overlay tab makes the same call with true in place of false; hidden layers are
            // later removed with contains, which compares by equals.
            val invisibles = collectHiddenLayers(requireContext(), false, invisiblesIds, invisibleTypes)

            val NZ = ArrayList<LayerManager.LayerInfo>()
            layerInfosBuiltin.forEach { li ->
                if (!invisibles.contains(li)) NZ.add(li)
            }

            // A null class name becomes the empty string, which is not in builtInLayerClassNames,
            // so such a layer goes to xaOthers; partition keeps the input order in both halves.
            val (xaNZ, xaOthers) = NZ.partition { (it.className ?: "") in builtInLayerClassNames }

            // Groups are registered in this order: primary, other layers, user layers.
            addLayerGroup(LayerOptionIds.primaryGroup, invisiblesIds, invisibleTypes, xaNZ)
            addLayerGroup(R.string.other_layers, invisiblesIds, invisibleTypes, xaOthers)
            // When layerInfosUser is null, null itself is passed for the user group rather than an
            // empty list.
            addLayerGroup(
                R.string.user_layers, invisiblesIds, invisibleTypes,
                layerInfosUser?.filter {
                    !invisibles.contains(it)
                }
            )

            return LayerGroups.LayerGroupResult(invisiblesIds, invisibleTypes)
        }

        companion object {
            /**
             * Class names of the built-in layers that are listed in the first group.
             */
            private val builtInLayerClassNames = listOf(
                NZTopo50MapLayer::class.java.name,
                LinzAerialImageryMapLayer::class.java.name,
                LinzTopo50MapLayer::class.java.name,
                LinzTopoBaseMapLayer::class.java.name,
                NZMarinerRNCMapLayer::class.java.name,
                DocVectorBaseMapLayer::class.java.name
            )
        }
    }

    /**
     * Show the tiled and WMS overlays.
     */
    class OverlaysTab : TiledLayerFragment() {

        override fun buildLayerGroups(
            builtInLayersLabel: String,
            layerInfosBuiltin: ArrayList<LayerManager.LayerInfo>,
            layerInfosUser: ArrayList<LayerManager.LayerInfo>?
        ): LayerGroups.LayerGroupResult {
            val invisiblesIds: ArrayList<Long> = arrayListOf()
            val invisibleTypes: ArrayList<String> = arrayListOf()

            val invisibles = collectHiddenLayers(requireContext(), true, invisiblesIds, invisibleTypes)

            // the built-in overlays that are not hidden
            val overlayInfos = ArrayList<LayerManager.LayerInfo>()
            layerInfosBuiltin.forEach { li ->
                if (!invisibles.contains(li)) {
                    overlayInfos.add(li)
                }
            }

            val transparent = ArrayList<LayerManager.LayerInfo>()
            val wms = ArrayList<LayerManager.LayerInfo>()
            val tiledOverlays = ArrayList<LayerManager.LayerInfo>()
            // The tiled-name check runs before the WMS-name check, so each layer lands in exactly
            // one list, and any unmatched layer, including one with a null class name, counts as
            // transparent.
            for (li in filterByTileSize(overlayInfos)) {
                if (li.className in tiledOverlayClassNames) {
                    tiledOverlays.add(li)
                    continue
                }
                if (li.className in wmsOverlayClassNames) {
                    wms.add(li)
                    continue
                }
                transparent.add(li)
            }

            // Transparent overlays form the primary group, WMS overlays the docOverlays group and
            // tiled overlays the other-layers group.
            addLayerGroup(LayerOptionIds.primaryGroup, invisiblesIds, invisibleTypes, transparent)
            addLayerGroup(LayerOptionIds.docOverlays, invisiblesIds, invisibleTypes, wms)
            addLayerGroup(R.string.other_layers, invisiblesIds, invisibleTypes, tiledOverlays)

            // Unlike the base layer tab, a null or empty user list adds no user group at all;
            // otherwise user layers get the same tile size and hidden filters.
            if (layerInfosUser != null && layerInfosUser.isNotEmpty()) {
                val filtered =
                    filterByTileSize(layerInfosUser)
                addLayerGroup(
                    R.string.user_layers,
                    invisiblesIds,
                    invisibleTypes,
                    filtered.filter { !invisibles.contains(it) })
            }

            return LayerGroups.LayerGroupResult(invisiblesIds, invisibleTypes)
        }

        /**
         * Filter the given list by the given "tile size" we have.
         *
         * This makes sure we only display "transparent" layers (overlays) with the
         * same tile size as the base map layer.
         *
         * @param overlays the list of overlays to filter
         * @return the filtered list
         */
        private fun filterByTileSize(overlays: List<LayerManager.LayerInfo>): List<LayerManager.LayerInfo> {
            // get current base map layer
            val tileSize = getMapViewHost()?.getMapView()?.getTiledMapLayer()?.tileSizePx ?: 256
            // Sizes must match exactly: with a 512 px base map, a 256 px overlay is dropped; if
            // there is no host, map view or tiled layer, 256 is assumed.
            return overlays.filter {
                it.tileSize == tileSize
            }
        }

        companion object {

            /**
             * Class names for the other-layers group; checked before wmsOverlayClassNames.
             */
            private val tiledOverlayClassNames = listOf(
                AtlTileCacheInfo.AtlHillshadingOverlay::class.java.name,
                AtlTileCacheInfo.AtlContourLinesOverlay::class.java.name,
                AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java.name,
                AtlTileCacheInfo.WaymarkedTrailsHikingTiledOverlay::class.java.name,
                AtlTileCacheInfo.WaymarkedTrailsCyclingTiledOverlay::class.java.name
            )

            /**
             * Class names for the docOverlays group.
             */
            private val wmsOverlayClassNames = listOf(
                DocHuntingPermitAreasWMSOverlay::class.java.name,
                DocRecreationOverlaysBase.DocManagedCampsitesOverlay::class.java.name,
                DocRecreationOverlaysBase.DocCampingRestrictionsOverlay::class.java.name,
                DocRecreationOverlaysBase.DocHutsOverlay::class.java.name,
                DocRecreationOverlaysBase.DocTracksOverlay::class.java.name,
                DocRecreationOverlaysBase.DocFishingOverlay::class.java.name
            )
        }
    }

}
