package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The layer chooser: tabs of layer lists (maps, overlays, the user's map files) over the map
 * screen, with a line naming the layers the map shows.
 */
abstract class TabbedFragmentBase(private val mode: TabMode) : Fragment() {

    enum class TabMode(val tabCount: Int, val titles: IntArray) {
        ThreeTabs(3, intArrayOf(R.string.maps, R.string.overlays, R.string.user_layers))
    }

    private var currentLayers: TextView? = null

    /** The page at [pos]; by default the user's map files. */
    open fun createFragment(pos: Int): Fragment = AddLocalCacheLayerFragment()

    /** A list changed the map's layers: the line naming them is updated. */
    fun onSelectionChanged() {
        val tv = currentLayers ?: return
        val host = activity as? LayerSelectionListener ?: return
        val mapView = host.getMapView(-1)
        val ctx = requireContext()
        tv.text = listOfNotNull(mapView.tiledMapLayer, mapView.tiledOverlay)
            .joinToString(" + ") { it.getLocalizedLabel(ctx) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.tabbed_layers, container, false)
        currentLayers = v.findViewById(R.id.current_layers)
        val pager = v.findViewById<ViewPager2>(R.id.pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = mode.tabCount
            override fun createFragment(position: Int): Fragment = this@TabbedFragmentBase.createFragment(position)
        }
        TabLayoutMediator(v.findViewById<TabLayout>(R.id.tabs), pager) { tab, pos ->
            tab.setText(mode.titles[pos])
        }.attach()
        return v
    }

    override fun onResume() {
        super.onResume()
        onSelectionChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        currentLayers = null
    }
}
