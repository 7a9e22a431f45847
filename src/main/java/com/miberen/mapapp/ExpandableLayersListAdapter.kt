/*
 * Supplies an ExpandableListView with group titles and layer rows from two index-aligned lists,
 * where groups[i] titles the rows in children[i]. Each row shows the layer name, adding the
 * description in parentheses when there is one, and an icon chosen by the overridable
 * getLayerIconRes. Selected layer ids are captured once at construction and are only consulted
 * when readOnly is false. Row and group views store the view holder classes of
 * MapLayersExpandableListAdapter in their tags, so recycled views skip the findViewById lookups.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import app.routes.LayerManager

open class ExpandableLayersListAdapter(ctx: Context, private val inflater: LayoutInflater, private val groups: List<String>, private val children: List<List<LayerManager.LayerInfo>>, private val readOnly: Boolean) : BaseExpandableListAdapter() {
    /**
     * Fetched once when the adapter is built. isInSelectedList checks layer ids against this list.
     */
    private val selectedLayerIds: List<Long> = MapAppSpecificsProvider.getInstance(ctx).selectedLayerIds
    private val isLargeScreen: Boolean
    /**
     * Assigned only when the large-screen resource flag is true; otherwise it stays null.
     */
    private var settings: MapAppSpecifics? = null

    /**
     * Unpacks a LayerGroupResult into the primary constructor's groups and children lists, which
     * must stay index-aligned.
     */
    constructor(ctx: Context, inflater: LayoutInflater, groupsAndChildrenInfo: LayerGroups.LayerGroupResult, readOnly: Boolean) : this(ctx, inflater, groupsAndChildrenInfo.groups, groupsAndChildrenInfo.children, readOnly) {}

    init {
        isLargeScreen = ctx.applicationContext.resources.getBoolean(R.bool.is_large_screen)
        if (isLargeScreen) settings = MapAppSpecificsProvider.getInstance(ctx)
    }

    /**
     * Example: name "Topo" with description "z10-16" gives "Topo (z10-16)". A null or blank
     * description gives just "Topo".
     */
    private fun formatLayerLabel(layerInfo: LayerManager.LayerInfo): String {
        val zoomRange = layerInfo.description
        return if (zoomRange == null || zoomRange.isBlank()) layerInfo.name else layerInfo.name + " (" + zoomRange + ")"
    }

    /**
     * In read-only mode no layer counts as selected, so no row gets the selected icon.
     */
    private fun isInSelectedList(layerInfo: LayerManager.LayerInfo): Boolean {
        return if (readOnly) false else selectedLayerIds.contains(layerInfo.id)
    }

    /**
     * Returns -1 to mean no icon, and only for a base layer that is not selected. A selected layer
     * gets the selected icon even if it is a base layer. Any other non-base layer gets the overlay
     * icon.
     */
    open fun getLayerIconRes(layerInfo: LayerManager.LayerInfo): Int {
        val isInBackground = layerInfo.isBaseLayer
        val isSelected = isInSelectedList(layerInfo)
        return if (!isInBackground || isSelected) {
            if (isSelected) R.drawable.ic_layer_selected else R.drawable.ic_layer_overlay
        } else -1
    }

    // region =========== ExpandableListAdapter
    override fun getChild(groupPosition: Int, childPosition: Int): LayerManager.LayerInfo {
        return children[groupPosition][childPosition]
    }

    override fun getGroup(groupPosition: Int): String {
        return groups[groupPosition]
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: MapLayersExpandableListAdapter.ChildViewHolder
        if (view == null) {
            // Inflating against the parent with attach set to false applies the row's XML layout
            // params without attaching it twice.
            view = inflater.inflate(R.layout.layer_list_child_item, parent, false)
            holder = MapLayersExpandableListAdapter.ChildViewHolder()
            holder.layerLabelCTV = view.findViewById(android.R.id.text1)
            holder.actionButton = view.findViewById(R.id.overflow)
            holder.iconLayerTypeIV = view.findViewById(R.id.action_layer_info)
            view.tag = holder
        } else {
            holder = view.tag as MapLayersExpandableListAdapter.ChildViewHolder
        }
        val li = getChild(groupPosition, childPosition)
        holder.layerLabelCTV.text = formatLayerLabel(li)
        val layerIcon = getLayerIconRes(li)
        // The -1 from getLayerIconRes hides the icon, and setImageResource is called only for a
        // real resource id.
        holder.iconLayerTypeIV.visibility = if (layerIcon == -1) View.GONE else View.VISIBLE
        if (layerIcon != -1) holder.iconLayerTypeIV.setImageResource(layerIcon)
        // view is non-null here because it was either passed in or inflated above.
        return view!!
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: MapLayersExpandableListAdapter.GroupViewHolder
        if (convertView == null) {
            // Unlike child rows, the group view is inflated with a null root, so its root layout
            // params are not resolved against the parent.
            convertView = inflater.inflate(R.layout.layer_list_group_item, null)
            holder = MapLayersExpandableListAdapter.GroupViewHolder()
            holder.textView = convertView!!.findViewById(R.id.group_title)
            convertView.tag = holder
        } else {
            holder = convertView.tag as MapLayersExpandableListAdapter.GroupViewHolder
        }
        val title = getGroup(groupPosition)
        holder.textView.text = title
        return convertView
    }

    /**
     * The id is the position within the group, so children in different groups share ids.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
    // endregion
}
