/*
 * Shows the base maps as an expandable list and keeps its checked row in step with the map.
 * createAdapter builds the groups from the layer manager and passes null in place of an empty
 * user-layer list. Both updateSelection and onChildClick find the row with findPosition over
 * currentListData and then check it. A tap also hands the layer to the map view provider and tells
 * a tabbed parent that the selection changed.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.routes.LayerManager

/** The list of base maps: the app's maps, then the user's map files; a tap makes a map the map's layer. */
open class LayerListFragmentBase(
    collapsedGroupsKey: String = "mtd.col.groups.tab0",
    listPositionKey: String = "mtd.lst.pos.tab0"
) : LayerGroups(collapsedGroupsKey, listPositionKey) {

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val layerManager = LayerManager.getInstance(ctx)
        val data = collectGroups(
            ctx.getString(R.string.maps), layerManager.getMainLayers(),
            layerManager.getUserLayers().takeIf { it.isNotEmpty() }
        )
        return ExpandableLayersListAdapter(ctx, inflater, data, false)
    }

    override fun updateSelection() {
        // Returns without changing the list when there is no provider, map view or tiled layer.
        val layerId = mapViewProvider()?.getMapView(mapViewIndex())?.tiledMapLayer?.timestamp ?: return
        val pos = findPosition(layerId, currentListData())
        // A result of -1 means no row matches, so the current check is left as it is.
        if (pos != -1) listView().setItemChecked(pos, true)
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // Returning false leaves the click unconsumed when the row holds no LayerInfo or no
        // provider is present.
        val layerInfo = listAdapter()?.getChild(groupPosition, childPosition) as? LayerManager.LayerInfo ?: return false
        val access = mapViewProvider() ?: return false
        access.selectLayer(layerInfo, mapViewIndex())
        val pos = findPosition(layerInfo.id, currentListData())
        if (pos != -1) listView().setItemChecked(pos, true)
        (parentFragment as? TabbedFragmentBase)?.onSelectionChanged()
        // Returning true marks the click as handled.
        return true
    }
}
