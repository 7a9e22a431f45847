/*
 * Builds the layer groups for an expandable list once, at construction, from LayerManager and an
 * optional OverlayManager. groupTitles and groupItems are parallel lists filled in pairs by
 * buildGroups. The available-layers group always comes first, and every other group is added only
 * when it has entries. A child may be a LayerInfo, a DrawingContainer or something else, and each
 * kind is labelled in its own way. The nested view holder classes cache row widgets in view tags
 * and are also used by ExpandableLayersListAdapter.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import drawing.DrawingContainer
import app.routes.LayerManager
import res.AppStrings

open class MapLayersExpandableListAdapter(ctx: Context, private val mapView: MapViewController, private val layerProvider: OverlayManager?, private val inflater: LayoutInflater) : BaseExpandableListAdapter() {
    /**
     * Holds the application context rather than the context passed in, for string lookups and
     * LayerManager access.
     */
    private val appContext: Context
    private var groupTitles: ArrayList<String>
    /**
     * Each inner list holds the children of the group at the same index in groupTitles. Element
     * types vary by group.
     */
    private var groupItems: ArrayList<ArrayList<out Any>>
    init {
        appContext = ctx.applicationContext
        groupTitles = ArrayList()
        groupItems = ArrayList()
        buildGroups()
    }

    /**
     * Returns the label for a child entry.
     */
    private fun getChildLabel(groupPosition: Int, childPosition: Int): String {
        val o = getChild(groupPosition, childPosition)
        val label: String
        label = when (o) {
            is LayerManager.LayerInfo -> {
                o.toString()
            }
            is DrawingContainer -> {
                layerProvider!!.getOverlayTitle(appContext, o)
            }
            else -> {
                appContext.getString(AppStrings.defaultLayerLabel)
            }
        }
        return label
    }

    /**
     * Returns true if the child is a layer that is not a base layer.
     */
    private fun isChildHidden(groupPosition: Int, childPosition: Int): Boolean {
        val o = getChild(groupPosition, childPosition)
        return o is LayerManager.LayerInfo && !o.isBaseLayer
    }

    /**
     * Returns the adapter's own list, so a caller's changes alter what the adapter shows.
     */
    fun getGroupItems(): ArrayList<ArrayList<out Any>> {
        return groupItems
    }

    /**
     * Builds the groups and items for the expandable list.
     */
    protected open fun buildGroups() {
        val layerMgr = LayerManager.getInstance(appContext)
        // The not-ready flag is passed to both LayerManager queries below.
        val mapNotReady = !mapView.isReady
        val availableOfflineTileLayers = layerMgr.getAvailableLayers(mapNotReady)
        val userLayers = layerMgr.getUserLayers()
        val overlays = if (layerProvider != null) layerProvider.getSelectableOverlays() else null
        groupTitles.add(appContext.getString(R.string.available_layers))
        groupItems.add(availableOfflineTileLayers)
        val geoDistLayers = layerMgr.getGeoDistLayers(mapNotReady, true)
        if (geoDistLayers.size > 0) {
            groupTitles.add(appContext.getString(R.string.geo_dist_layers))
            groupItems.add(geoDistLayers)
        }
        if (userLayers.size > 0) {
            groupTitles.add(appContext.getString(R.string.user_layers))
            groupItems.add(userLayers)
        }
        // A null provider and an empty overlay list both leave the overlays group out.
        if (overlays != null && !overlays.isEmpty()) {
            groupTitles.add(appContext.getString(R.string.overlays))
            groupItems.add(overlays)
        }
    }

    // region ======== BaseExpandableListAdapter
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return groupItems[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ChildViewHolder
        if (view == null) {
            // Inflated with a null root, so the row's root layout params from XML are not applied
            // against the parent.
            view = inflater.inflate(R.layout.layer_list_child_item, null)
            holder = ChildViewHolder()
            holder.layerLabelCTV = view!!.findViewById(android.R.id.text1)
            holder.actionButton = view.findViewById(R.id.overflow)
            holder.iconLayerTypeIV = view.findViewById(R.id.action_layer_info)
            view.tag = holder
        } else {
            holder = view.tag as ChildViewHolder
        }
        val label = getChildLabel(groupPosition, childPosition)
        holder.layerLabelCTV.text = label
        val isInBackground = isChildHidden(groupPosition, childPosition)
        // A visible icon marks a non-base layer.
        holder.iconLayerTypeIV.visibility = if (isInBackground) View.VISIBLE else View.GONE
        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return groupItems[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): Any {
        return groupTitles[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groupTitles.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: GroupViewHolder
        if (view == null) {
            view = inflater.inflate(R.layout.layer_list_group_item, parent, false)
            holder = GroupViewHolder()
            holder.textView = view!!.findViewById(R.id.group_title)
            view.tag = holder
        } else {
            holder = view.tag as GroupViewHolder
        }
        val title = getGroup(groupPosition)
        // getGroup returns Any, so the title is converted with toString.
        holder.textView.text = title.toString()
        return view
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
    // endregion

    // region ======== View Holders ========
    class GroupViewHolder {
        lateinit var textView: TextView
    }

    /**
     * actionButton is looked up and cached but not bound by either adapter.
     */
    class ChildViewHolder {
        lateinit var layerLabelCTV: CheckedTextView
        lateinit var actionButton: ImageButton
        lateinit var iconLayerTypeIV: ImageView
    }
    // endregion
}
