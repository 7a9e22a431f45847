/*
 * Builds, in code, a scrolling column of switches, one per OPTIONS entry, each bound to a boolean
 * in the default shared preferences. A switch shows the stored value, or the entry's default when
 * none is stored, and writes every change straight back.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager

/**
 * A panel over the map with switches for the map's display options; the map screen follows the
 * preference changes.
 */
class MapOptionsFragment : androidx.fragment.app.Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // 12 dp in pixels, e.g. 24 at density 2.0.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        OPTIONS.forEach { (key, label, def) ->
            list.addView(SwitchCompat(ctx).apply {
                setText(label)
                isChecked = prefs.getBoolean(key, def)
                // apply() writes asynchronously, so toggling never blocks the UI.
                setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(key, on).apply() }
            })
        }
        return ScrollView(ctx).apply {
            setBackgroundColor(0xF0FFFFFF.toInt())
            // Being clickable, the panel takes touches itself so they don't reach the map
            // underneath.
            isClickable = true
            addView(list)
        }
    }

    private companion object {
        /**
         * Key, label and default per switch, in display order.
         */
        val OPTIONS = listOf(
            Triple("cb_gridoverlay_enabled", R.string.mapOptionGrid, false),
            Triple("cb_scale", R.string.mapOptionScale, true),
            Triple("cb_overzoom", R.string.mapOptionOverzoom, true),
            Triple("cb_map_pinch_rotate", R.string.mapOptionRotate, true),
            Triple("cb_tap_zoom", R.string.mapOptionTapZoom, true),
            Triple("cb_zoom_animation", R.string.mapOptionZoomAnimation, false),
            Triple("cb_keep_display_active", R.string.mapOptionKeepScreenOn, false),
        )
    }
}
