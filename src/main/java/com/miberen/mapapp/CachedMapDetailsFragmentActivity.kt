/*
 * Shows the stored facts of one cached map area. The area and its layer's localized label are read
 * on the IO dispatcher, and then, on the main thread, a two-column table gets one label/value row
 * per fact. Rows whose value is null or empty are left out. When no area matches the id, a single
 * not-found line is shown instead of the table rows.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.routes.CacheMapDatabase
import app.util.DateTimeFormatHelper
import app.util.UnitFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The facts of one cached map area (extra `blk_id`): name, kind, layer, time, zoom, box, tiles, size, status. */
class CachedMapDetailsFragmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.cached_map_details)
        val table = TableLayout(this).apply {
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            // Lets the value column shrink so long values wrap instead of pushing past the screen
            // edge.
            setColumnShrinkable(1, true)
        }
        setContentView(ScrollView(this).apply { addView(table) })
        // A missing extra gives -1, which is looked up like any other id.
        val id = intent.getLongExtra("blk_id", -1L)
        CoroutineScope(Dispatchers.Main).launch {
            val (info, layerName) = withContext(Dispatchers.IO) {
                val db = CacheMapDatabase.getInstance(this@CachedMapDetailsFragmentActivity)
                val i = db.getInfo(id)
                // Pairs the info with its layer label. The label is null when there is no info or
                // no layer, and its row is then dropped.
                i to i?.let { db.getLayer(this@CachedMapDetailsFragmentActivity, it)?.getLocalizedLabel(this@CachedMapDetailsFragmentActivity) }
            }
            // Nothing is added once the activity is finishing.
            if (isFinishing) return@launch
            if (info == null) {
                table.addView(TextView(this@CachedMapDetailsFragmentActivity).apply { setText(R.string.download_not_found) })
                return@launch
            }
            val ctx = this@CachedMapDetailsFragmentActivity
            // Each row is a label cell padded 24 px on the right and 8 px below, followed by the
            // value. A null or empty value adds no row.
            fun row(label: Int, value: CharSequence?) {
                if (value.isNullOrEmpty()) return
                table.addView(TableRow(ctx).apply {
                    addView(TextView(ctx).apply { setText(label); setPadding(0, 0, 24, 8) })
                    addView(TextView(ctx).apply { text = value })
                })
            }
            row(R.string.name, info.name)
            row(R.string.type, info.type)
            row(R.string.layer, layerName)
            row(R.string.date, DateTimeFormatHelper.format(info.time))
            // Always shown, e.g. "3 - 14".
            row(R.string.zoom_levels, "${info.minZoom} - ${info.maxZoom}")
            // Four decimals in the root locale, so the separator is always a dot, e.g. "47.3769,
            // 8.5417, 47.3012, 8.4210" for north, east, south, west. The row is absent without a
            // box.
            info.bbox?.let { b -> row(R.string.bbox, String.format(java.util.Locale.ROOT, "%.4f, %.4f, %.4f, %.4f", b.north, b.east, b.south, b.west)) }
            // The count rows always appear, since toString never yields an empty string, even for
            // 0.
            row(R.string.tiles_total, info.totalTileCount.toString())
            row(R.string.tiles_loaded, info.downloadedTileCount.toString())
            row(R.string.tiles_existing, info.skippedTileCount.toString())
            row(R.string.tiles_failed, info.failedTileCount.toString())
            row(R.string.size, UnitFormatter.formatByteSize(ctx, info.size))
            row(R.string.status, info.status)
        }
    }
}
