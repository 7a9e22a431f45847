package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.routes.LayerManager
import app.util.PrefsUtils

/**
 * A list of map layers in groups. The subclass builds the groups ([buildLayerGroups] with
 * [addLayerGroup]) and says what a tap does; the collapsed groups and the scroll position are kept
 * in the preferences [collapsedGroupsKey] and [listPositionKey].
 */
abstract class LayerGroups(
    private val collapsedGroupsKey: String,
    private val listPositionKey: String
) : Fragment(), ExpandableListView.OnChildClickListener {

    /**
     * The groups of a list: [groups] are the titles, [children] the layers under each. [hiddenIds]
     * and [hiddenTypes] are the layer ids and class names the user hid.
     */
    class LayerGroupResult(
        val groups: List<String>,
        val children: List<List<LayerManager.LayerInfo>>,
        val hiddenIds: List<Long> = emptyList(),
        val hiddenTypes: List<String> = emptyList()
    ) {
        internal var foundGroup = 0

        /** Only the hidden layers; the groups are collected by the fragment. */
        constructor(hiddenIds: ArrayList<Long>, hiddenTypes: ArrayList<String>) :
            this(emptyList(), emptyList(), hiddenIds, hiddenTypes)

        /** The group of the row that [findPosition] found last. */
        fun groupPosition(): Int = foundGroup
    }

    /** What the lists need from the map screen, reached through its [LayerSelectionListener]. */
    inner class MapAccess(private val host: LayerSelectionListener) {

        fun getMapView(index: Int = -1): MapViewController = host.getMapView(index)

        fun findMapView(): MapViewController = getMapView()

        /** The id of the overlay shown over map view [index], -1 if none. */
        fun getSelectedLayerId(index: Int): Long = getMapView(index).tiledOverlay?.timestamp ?: -1L

        /**
         * A base map becomes the map's layer; an overlay is shown over the map, or removed when it
         * is the one shown already.
         */
        fun selectLayer(layerInfo: LayerManager.LayerInfo, index: Int) {
            if (layerInfo.isBaseLayer) {
                host.onLayerSelected(layerInfo, index)
                return
            }
            val mapView = getMapView(index) as? ScreenTileMapView2 ?: return
            val ctx = requireContext()
            mapView.tiledOverlay = if (mapView.tiledOverlay?.timestamp == layerInfo.id) {
                null
            } else {
                LayerManager.getInstance(ctx).getLayer(ctx, layerInfo.id)
            }
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            PrefsUtils.putLongList(prefs, PREF_OVERLAY_IDS, listOfNotNull(mapView.tiledOverlay?.timestamp))
            prefs.apply()
            mapView.refreshTiles()
        }
    }

    private lateinit var listView: ExpandableListView
    private lateinit var headerView: TextView
    private var listData = LayerGroupResult(emptyList(), emptyList())
    private val groupTitles = ArrayList<String>()
    private val groupChildren = ArrayList<List<LayerManager.LayerInfo>>()

    /** Builds the list's adapter; null when there is nothing to show. */
    abstract fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter?

    /** Marks the rows of the layers the map shows. */
    abstract fun updateSelection()

    open fun refreshList() {
        rebuildList()
    }

    /**
     * Adds the groups of this list with [addLayerGroup]: by default the built-in layers under
     * [builtInLayersLabel], then the user's layers.
     */
    open fun buildLayerGroups(
        builtInLayersLabel: String,
        layerInfosBuiltin: ArrayList<LayerManager.LayerInfo>,
        layerInfosUser: ArrayList<LayerManager.LayerInfo>?
    ): LayerGroupResult {
        val ids = ArrayList<Long>()
        val types = ArrayList<String>()
        collectHiddenLayers(requireContext(), false, ids, types)
        addGroup(builtInLayersLabel, ids, types, layerInfosBuiltin)
        addLayerGroup(R.string.user_layers, ids, types, layerInfosUser)
        return LayerGroupResult(ids, types)
    }

    /**
     * The layers (overlays with [overlays], else base maps) the user hid; their ids and class
     * names are added to [ids] and [types].
     */
    fun collectHiddenLayers(
        ctx: Context,
        overlays: Boolean,
        ids: ArrayList<Long>,
        types: ArrayList<String>
    ): List<LayerManager.LayerInfo> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        ids.addAll(PrefsUtils.getLongList(prefs, PREF_HIDDEN_IDS))
        types.addAll(prefs.getStringSet(PREF_HIDDEN_TYPES, emptySet())!!)
        return LayerManager.getInstance(ctx).getLayerInfos().filter {
            it.isBaseLayer != overlays && (it.id in ids || it.className in types)
        }
    }

    /** Adds a group titled [titleRes] with the layers of [layers] that are not hidden; none for null. */
    fun addLayerGroup(titleRes: Int, ids: List<Long>, types: List<String>, layers: List<LayerManager.LayerInfo>?) {
        addGroup(getString(titleRes), ids, types, layers)
    }

    private fun addGroup(title: String, ids: List<Long>, types: List<String>, layers: List<LayerManager.LayerInfo>?) {
        if (layers == null) return
        groupTitles.add(title)
        groupChildren.add(layers.filter { it.id !in ids && it.className !in types })
    }

    /** Collects the groups that [buildLayerGroups] adds for these lists as the list's data. */
    protected fun collectGroups(
        label: String,
        builtin: List<LayerManager.LayerInfo>,
        user: List<LayerManager.LayerInfo>?
    ): LayerGroupResult {
        groupTitles.clear()
        groupChildren.clear()
        val result = buildLayerGroups(label, ArrayList(builtin), user?.let { ArrayList(it) })
        listData = LayerGroupResult(ArrayList(groupTitles), ArrayList(groupChildren), result.hiddenIds, result.hiddenTypes)
        return listData
    }

    /**
     * The groups of the layers in [tiled] that can be drawn over the [main] maps: the built-in
     * ones under [label], then the user's map files.
     */
    fun createListData(label: String, main: List<LayerManager.LayerInfo>, tiled: List<LayerManager.LayerInfo>): LayerGroupResult {
        val drawnOver = tiled.filter { it !in main }
        return collectGroups(label, drawnOver.filter { it.file == null }, drawnOver.filter { it.file != null }.takeIf { it.isNotEmpty() })
    }

    /** The list's groups as last built. */
    fun currentListData(): LayerGroupResult = listData

    /**
     * The flat list position of the layer with [layerId] (group headers count, rows of collapsed
     * groups don't), -1 if it is not shown.
     */
    fun findPosition(layerId: Long, data: LayerGroupResult): Int {
        var pos = 0
        data.children.forEachIndexed { g, children ->
            pos++
            if (listView.isGroupExpanded(g)) {
                children.forEach {
                    if (it.id == layerId) {
                        data.foundGroup = g
                        return pos
                    }
                    pos++
                }
            }
        }
        return -1
    }

    fun mapViewProvider(): MapAccess? = (activity as? LayerSelectionListener)?.let { MapAccess(it) }

    fun getMapViewHost(): MapAccess? = mapViewProvider()

    /** The map view this list works on. */
    open fun mapViewIndex(): Int = -1

    fun listView(): ExpandableListView = listView

    fun listAdapter(): ExpandableListAdapter? = listView.expandableListAdapter

    fun headerView(): TextView = headerView.also { it.visibility = View.VISIBLE }

    /** Builds the adapter again and restores the expanded groups, the position and the selection. */
    fun rebuildList() {
        val ctx = context ?: return
        val adapter = createAdapter(ctx, layoutInflater) ?: return
        listView.setAdapter(adapter)
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val collapsed = PrefsUtils.getIntList(prefs, collapsedGroupsKey)
        for (g in 0 until adapter.groupCount) {
            if (g !in collapsed) listView.expandGroup(g)
        }
        listView.setSelection(prefs.getInt(listPositionKey, 0))
        updateSelection()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.layer_groups, container, false)
        headerView = v.findViewById(R.id.header)
        listView = v.findViewById(android.R.id.list)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_SINGLE
        listView.setOnChildClickListener(this)
        return v
    }

    override fun onResume() {
        super.onResume()
        rebuildList()
    }

    override fun onPause() {
        super.onPause()
        val adapter = listAdapter() ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
        PrefsUtils.putIntList(prefs, collapsedGroupsKey, (0 until adapter.groupCount).filter { !listView.isGroupExpanded(it) })
        prefs.putInt(listPositionKey, listView.firstVisiblePosition)
        prefs.apply()
    }

    companion object {
        /** The tiled overlays shown last, restored when the map screen starts. */
        const val PREF_OVERLAY_IDS = "map.tiledoverlays.ids"
        const val PREF_HIDDEN_IDS = "layers.hidden.ids"
        const val PREF_HIDDEN_TYPES = "layers.hidden.types"
    }
}
