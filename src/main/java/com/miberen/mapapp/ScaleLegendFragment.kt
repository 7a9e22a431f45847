package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * The zoom-scale legend ("zscl") over the map: the map scale of the zoom levels around the current
 * one; a tap on a row zooms there. The map screen removes it on the next touch of the map.
 */
class ScaleLegendFragment : Fragment() {

    companion object {
        private const val ROWS_EACH_SIDE = 3
        private const val METERS_PER_INCH = 0.0254
        private var shown = 0

        /** True while a scale legend is on screen. */
        @JvmStatic
        fun isShown(): Boolean = shown > 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xe6ffffff.toInt())
            val pad = (8 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        if (container is RelativeLayout) {
            list.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }
        val map = activity?.findViewById<ScreenTileMapView2>(ViewIds.mapView) ?: return list
        val zoom = map.zoomLevel
        val dpi = resources.displayMetrics.xdpi.toDouble()
        val layer = map.tiledMapLayer
        for (z in zoom + ROWS_EACH_SIDE downTo zoom - ROWS_EACH_SIDE) {
            // the layer's own zoom levels; canZoomTo would zoom the map there
            if (z != zoom && (layer == null || z < layer.minZoomLevel || z > layer.maxZoomLevel)) continue
            val mpp = map.metersPerPixel * 2.0.pow(zoom - z)
            val scale = (mpp * dpi / METERS_PER_INCH).roundToLong()
            list.addView(TextView(ctx).apply {
                text = getString(R.string.scale_legend_row, z, scale)
                textSize = if (z == zoom) 18f else 15f
                setPadding(0, 6, 0, 6)
                setOnClickListener {
                    map.zoomTo(z)
                    parentFragmentManager.beginTransaction().remove(this@ScaleLegendFragment).commitAllowingStateLoss()
                }
            })
        }
        return list
    }

    override fun onStart() {
        super.onStart()
        shown++
    }

    override fun onStop() {
        shown--
        super.onStop()
    }
}
