/*
 * Lists the layers the compare screen can switch to as an expandable list of maps and overlays,
 * and passes the tapped layer to the host activity. onCreate reads the mode from the arguments,
 * and onCreateView binds the list and progress views. onResume builds the adapter on a background
 * thread, then expands every group, checks the current layer's row and sets up clicks.
 * findFlatPosition turns a layer id into the flat row index that setItemChecked needs. It counts
 * only expanded groups, so it must run after the groups are expanded.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ListView
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.LayerManager as LayerInfos
import com.miberen.mapapp.LayerGroups.LayerGroupResult
import app.util.ActivityUtil
import app.util.NetworkUtils

class CompareLayersFragment : Fragment() {

    private lateinit var listView: ExpandableListView
    private lateinit var progressView: View

    /**
     * 0 ... map layer
     * 1 ... overlay
     */
    private var mode: Int = 0


    /**
     * Builds up to two groups, maps then overlays. A group is skipped only if its list is empty
     * before the hidden layer is removed, so a group can end up with no children when its only
     * layer is the hidden one. In mode 1 both lists keep only layers whose srid matches the
     * current map layer's, and that srid is 3857 when no map layer is set.
     */
    private fun buildAdapter(ctx: Context, inflater: LayoutInflater, hiddenLayerId: Long): ExpandableLayersListAdapter {
        val lim = LayerInfos.Companion
        val layerInfos = lim.getInstance(ctx)
        val online = NetworkUtils.isOnline(ctx)

        val groupTitles = mutableListOf<String>()
        val children = mutableListOf<List<LayerInfos.LayerInfo>>()

        val activity = activity as CompareMapsActivity
        val tml = activity.mapView.tiledMapLayer
        val srid = tml?.srid ?: 3857

        var list: List<LayerInfos.LayerInfo> = layerInfos.getLayers(online, false)
        if (mode == 1) {
            list = list.filter { it.srid == srid }
        }
        if (list.isNotEmpty()) {
            groupTitles += getString(R.string.maps)
            children += list.filter { it.id != hiddenLayerId }
        }

        list = layerInfos.getLayers(online, true)
        if (mode == 1) {
            list = list.filter { it.srid == srid }
        }
        if (list.isNotEmpty()) {
            groupTitles += getString(R.string.overlays)
            children += list.filter { it.id != hiddenLayerId }
        }

        val groupResult = LayerGroupResult(groupTitles, children)
        return ExpandableLayersListAdapter(ctx, inflater, groupResult, true)
    }

    /**
     * Counts one row for each group header and one for each child of an expanded group. For groups
     * A (expanded, two children) and B, A's header is row 0 and A's second child returns 2.
     * Returns -1 for a null id or when no expanded child matches.
     */
    private fun findFlatPosition(adapter: ExpandableLayersListAdapter, layerId: Long?): Int {
        if (layerId == null) return -1

        var flatCount = 0

        for (i in 0 until adapter.groupCount) {
            flatCount++ // +group position
            if (listView.isGroupExpanded(i)) {
                for (j in 0 until adapter.getChildrenCount(i)) {
                    if (adapter.getChild(i, j).id == layerId) return flatCount
                    flatCount++
                }
            }
        }

        return -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // mode stays 0 when there are no arguments or the key is absent.
        arguments?.let { args ->
            mode = args.getInt("mode", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.frag_compare_layers, container, false)

        // Single choice lets setItemChecked mark just one row at a time.
        listView = view.findViewById<ExpandableListView>(android.R.id.list).apply {
            choiceMode = ListView.CHOICE_MODE_SINGLE
            emptyView = view.findViewById<View>(android.R.id.empty)
        }
        progressView = view.findViewById<View>(R.id.progress)
        return view
    }

    override fun onResume() {
        super.onResume()

        CoroutineScope(Dispatchers.Main).launch {
            val compareActivity = activity as CompareMapsActivity
            val mapView = compareActivity.mapView

            // The other kind of active layer is hidden from the list: the overlay in mode 0 and
            // the map layer in mode 1. Its timestamp is compared against layer ids, and -1 means
            // there is none.
            val hiddenLayerId: Long = if (mode == 0) {
                mapView.tiledOverlay?.timestamp ?: -1
            } else {
                mapView.tiledMapLayer?.timestamp ?: -1
            }

            // Building the adapter runs on the IO dispatcher and yields null if the context is
            // gone or the activity is no longer alive.
            val adapter = withContext(Dispatchers.IO) {
                val ctx = context ?: return@withContext null
                val inflater = LayoutInflater.from(ctx)

                if (ActivityUtil.isAlive(activity)) {
                    buildAdapter(ctx, inflater, hiddenLayerId)
                } else null
            }

            // Checked again after returning to the main thread, because the fragment may have been
            // detached while the adapter was being built.
            val currentActivity = activity ?: return@launch
            if (adapter == null) return@launch
            if (!ActivityUtil.isAlive(currentActivity)) return@launch

            progressView.visibility = View.GONE

            listView.setAdapter(adapter)

            // Groups must be expanded before findFlatPosition runs, since collapsed groups
            // contribute no child rows.
            for (i in 0 until adapter.groupCount) {
                listView.expandGroup(i)
            }

            // The layer of this mode's own kind is the one shown as checked: the map layer in mode
            // 0 and the overlay in mode 1.
            val layerId = (if (mode == 0) {
                mapView.tiledMapLayer
            } else {
                mapView.tiledOverlay
            })?.timestamp ?: -1L
            if (layerId != -1L) {
                findFlatPosition(adapter, layerId).also {
                    if (it != -1) listView.setItemChecked(it, true)
                }
            }

            // Hands the child to the activity according to the mode, moves the check to its row
            // and returns true to consume the click.
            listView.setOnChildClickListener { view, v, groupPos, childPos, id ->
                val child = adapter.getChild(groupPos, childPos)
                if (mode == 0) {
                    (activity as CompareMapsActivity).selectMapLayer(child)
                } else if (mode == 1) {
                    (activity as CompareMapsActivity).selectOverlay(child)
                }
                val pos = findFlatPosition(adapter, child.id)
                listView.setItemChecked(pos, true)
                true
            }
        }
    }

    companion object
}
