/*
 * Shows the main and tiled map layers in an expandable list and keeps the checked row in step with
 * the layer the map view is showing. `createAdapter` builds the groups from the layer manager, and
 * `onChildClick` asks the map-view provider to select the clicked layer. `updateSelection` then
 * looks up the map's active tiled overlay by timestamp and checks the matching row. The position
 * of the last checked row is kept so it can be unchecked later.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.routes.LayerManager as LayerInfos
import app.util.ActivityUtil
import res.AppStrings

/**
 * Fragment displaying the available tiled map layers.
 */
open class TiledLayerFragment : LayerGroups(
    "mtd.col.groups.tab1", "mtd.lst.pos.tab1"
) {

    /**
     * -1 means no row has been checked yet.
     */
    private var checkedPosition = -1

    override fun refreshList() {
        rebuildList()
    }

    override fun updateSelection() {
        mapViewProvider()?.getMapView(mapViewIndex())?.let { mapView ->
            val tiledMapLayer = mapView.tiledOverlay
            if (tiledMapLayer != null) {
                val adapterIndex = findPosition(tiledMapLayer.timestamp, currentListData())
                // The row is checked only when the timestamp is found and its group is expanded.
                // Otherwise the earlier check is left as it is.
                if (adapterIndex != -1 && listView().isGroupExpanded(currentListData().groupPosition())) {
                    checkedPosition = adapterIndex
                    listView().setItemChecked(checkedPosition, true)
                }
            } else {
                // unselect the previously selected overlay layer
                if (checkedPosition != -1) {
                    // Runs when the map has no tiled overlay, clearing the row remembered from the
                    // last check.
                    listView().setItemChecked(checkedPosition, false)
                }
            }
        }

        (parentFragment as? TabbedFragmentBase)?.onSelectionChanged()
    }

    /**
     * Any clicked child that is not a LayerInfo is not handled, and the method returns false.
     */
    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val adapter = listAdapter() as ExpandableListAdapter?
        val newLayer = adapter?.getChild(groupPosition, childPosition) as LayerInfos.LayerInfo? ?: return false

        // check if there's a layer selected
        val tmsId = mapViewProvider()?.getSelectedLayerId(mapViewIndex()) ?: -1L

        mapViewProvider()?.selectLayer(newLayer, mapViewIndex())

        updateSelection() // select the new

        // The previous id is compared after `selectLayer`, so the old row is unchecked only when
        // the selection really moved. -1 means nothing was selected before.
        if (tmsId != -1L && tmsId != mapViewProvider()?.getSelectedLayerId(mapViewIndex())) { // unselect the previously selected
            listView().setItemChecked(findPosition(tmsId, currentListData()), false)
        }

        return true
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        headerView().setText(AppStrings.layerListHeader)

        return rootView
    }

    /**
     * Returns no adapter while the activity is missing or no longer alive.
     */
    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val a = activity ?: return null
        if (!ActivityUtil.isAlive(a)) {
            return null
        }

        val tcMgrAdapter = LayerInfos.getInstance(ctx)

        val mapView = mapViewProvider()?.findMapView()
        // A missing map view does not count as hidden. Only an existing view that is not ready
        // sets this flag.
        val viewHiddenAtTheMoment = mapView != null && !mapView.isReady
        val listMain = tcMgrAdapter.getMainLayers(viewHiddenAtTheMoment)

        // The current layer's timestamp is passed to `getTiledLayers`, which can use it when
        // building the tiled list.
        val tms = mapView?.tiledMapLayer?.timestamp
        val listTiledMapLayers = tcMgrAdapter.getTiledLayers(viewHiddenAtTheMoment, true, tms)

        val tiledMapLayerGeneric = ctx.getString(AppStrings.tiledMapLayers)
        val listData = createListData(tiledMapLayerGeneric, listMain, listTiledMapLayers)

        // The license state is passed to the adapter, which receives it along with the list data.
        val isLicensed = MapAppUtils.isLicensed(a.application)

        return ExpandableLayersListAdapter(ctx, inflater, listData, isLicensed)
    }

    companion object
}
