/*
 * Builds a dialog for one map layer from its id argument. A text block joins whatever is known:
 * the layer description, its zoom range, the zoom passed in and the centre point in the current
 * coordinate format. When the layer itself can be found, an opacity slider is added, and the
 * user's slider moves go straight to the layer manager, so OK has nothing left to apply.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.routes.LayerManager
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import geo.GeoPoint3
import ui.BaseDialogFragment

/**
 * The settings of the map layer `tc_id`: what it is, the view (`zoom`, centre `cp`) and its opacity,
 * which is stored and applied at once.
 */
class LayerSettingsFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = arguments ?: Bundle()
        val id = args.getLong("tc_id", -1L)
        val manager = LayerManager.getInstance(ctx)
        val info = manager.getLayerInfos().firstOrNull { it.id == id }
        // An id of -1 means no layer was given; no lookup is made and the opacity slider is left
        // out.
        val layer = if (id == -1L) null else manager.findLayer(ctx, id)
        @Suppress("DEPRECATION")
        val center = args.getParcelable<android.os.Parcelable>("cp") as? GeoPoint3
        val pad = (20 * resources.displayMetrics.density).toInt()
        val text = buildList {
            info?.description?.let { add(it) }
            layer?.let { add(getString(R.string.layerZoomLevels, it.minZoomLevel, it.maxZoomLevel)) }
            add(getString(R.string.layerCurrentZoom, args.getInt("zoom")))
            center?.let { add(CoordFormatFactory.getFormatter(ctx).formatLatLon(it.latitude, it.longitude, ", ")) }
        }.joinToString("\n")
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(TextView(ctx).apply { this.text = text })
            if (layer != null) {
                addView(TextView(ctx).apply { setText(R.string.layerOpacity); setPadding(0, pad, 0, 0) })
                addView(SeekBar(ctx).apply {
                    max = 100
                    // The slider runs from 0 to 100 and the opacity is truncated to an int, e.g.
                    // 72.6 shows as 72.
                    progress = layer.opacity.toInt()
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                            // Only user changes are forwarded, so setting progress above does not
                            // write the opacity back.
                            if (fromUser) manager.setOpacity(id, value.toFloat())
                        }
                        override fun onStartTrackingTouch(bar: SeekBar) {}
                        override fun onStopTrackingTouch(bar: SeekBar) {}
                    })
                })
            }
        }
        return AlertDialog.Builder(ctx)
            .setTitle(info?.name ?: getString(R.string.layerSettings))
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
