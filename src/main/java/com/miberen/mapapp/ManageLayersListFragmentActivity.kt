/*
 * Lists every layer the manager knows about and opens the map with the layer that was tapped. A
 * row's details join the layer kind, its description and its file name with " · ", dropping any
 * that are null.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import app.routes.LayerManager

/** The map layers the app offers, base maps first: a tap opens the map with that layer. */
class ManageLayersListFragmentActivity : BaseFragmentActivity() {

    override fun createListFragment() = LayerListFragment()

    class LayerListFragment : BaseFragment<LayerManager.LayerInfo>() {

        override fun loadItems(ctx: Context): List<LayerManager.LayerInfo> =
            LayerManager.getInstance(ctx).getLayerInfos().sortedByDescending { it.isBaseLayer }

        override fun itemLabel(item: LayerManager.LayerInfo) = item.name

        override fun itemDetails(item: LayerManager.LayerInfo): String = listOfNotNull(
            getString(if (item.isBaseLayer) R.string.layerKindBase else R.string.layerKindOverlay),
            item.description, item.file?.name
        ).joinToString(" · ")

        override fun emptyText() = R.string.noLayers

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
                val ctx = requireContext()
                startActivity(Intent(ctx, MapAppSpecificsProvider.getInstance(ctx).getMainActivityClass()).apply {
                    // An existing map activity is brought to the front and any screens above it
                    // are cleared, so a second copy is not started.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("layerId", items[pos].id)
                })
                // Finishing this screen means Back does not return to the list.
                requireActivity().finish()
            }
        }
    }
}
