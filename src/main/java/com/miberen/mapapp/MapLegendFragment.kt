package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import res.AppStrings

/**
 * The right-hand drawer of the map screen: the legend entries of the base layer and of the tiled
 * overlay shown. It is rebuilt when the drawer opens and when stored items change.
 */
class MapLegendFragment : Fragment(), ExportListener {

    private var content: LinearLayout? = null
    private var open = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content = list
        return ScrollView(ctx).apply { addView(list) }
    }

    override fun onDestroyView() {
        content = null
        super.onDestroyView()
    }

    fun onLegendOpened() {
        open = true
        refresh()
    }

    fun onLegendClosed() {
        open = false
    }

    /** Rebuilds the entries from the layers the map shows now. */
    fun refresh() {
        val list = content ?: return
        val ctx = list.context
        list.removeAllViews()
        list.addView(text(AppStrings.legend.let(ctx::getString), 20f, true))
        val map = activity?.findViewById<ScreenTileMapView2>(ViewIds.mapView) ?: return
        val layers = listOfNotNull(map.tiledMapLayer, map.tiledOverlay)
        for (layer in layers) {
            list.addView(text(layer.getDisplayName(ctx), 16f, true))
            val entries = layer.getOverlays(ctx)
            if (entries.isNullOrEmpty()) {
                layer.getDescription(ctx)?.let { list.addView(text(it, 14f, false)) }
                continue
            }
            entries.forEach { entry -> entryView(entry, list)?.let(list::addView) }
        }
    }

    private fun entryView(entry: NavigationEntry, parent: ViewGroup): View? {
        val ctx = parent.context
        return when (entry) {
            is NavigationEntry.ViewEntry -> entry.createView(ctx, LayoutInflater.from(ctx), parent)
            is NavigationEntry.LinkEntry -> text(entry.getLabel(ctx) ?: entry.linkURL, 14f, false).apply {
                setTextColor(0xff1e64c8.toInt())
                setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(entry.linkURL))) }
            }
            is NavigationEntry.AssetEntry -> entry.localAssetPaths.firstOrNull()?.let { page ->
                WebView(ctx).apply {
                    loadUrl("file:///android_asset/$page")
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
            is NavigationEntry.TextEntry -> text(listOfNotNull(entry.getLabel(ctx), entry.subtitle).joinToString("\n"), 14f, false)
            else -> entry.getLabel(ctx)?.let { text(it, 14f, false) }
        }
    }

    private fun text(s: String, sizeSp: Float, bold: Boolean): TextView = TextView(requireContext()).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
    }

    override fun onItemStarted(type: ExportListener.ExportItemType, itemId: LongArray) {}

    override fun onItemFinished(type: ExportListener.ExportItemType, itemId: LongArray) {
        if (open) view?.post { refresh() }
    }
}
