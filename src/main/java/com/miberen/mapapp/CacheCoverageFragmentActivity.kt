/*
 * Builds a text report of how much of one stored map area is in the tile cache. For each zoom
 * level from the area's minimum to its maximum, it walks every tile covering the area's box and
 * counts the tiles whose cache file exists under the cache root. onCreate starts the count in a
 * coroutine on the IO dispatcher and puts the result in place of the placeholder text on the main
 * thread. onDestroy cancels that job.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import app.routes.CacheMapDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.TileIterator
import java.io.File

/**
 * How much of a cached map area (extra `_id`) is in the tile cache: for each of its zoom levels the tiles
 * found on disk out of those covering its box.
 */
class CacheCoverageFragmentActivity : BaseActivity() {

    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.coverage)
        val pad = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(this).apply { setPadding(pad, pad, pad, pad); setText(R.string.counting_tiles) }
        setContentView(ScrollView(this).apply { addView(text) })
        // A missing extra gives -1, which is passed on like any other id.
        val id = intent.getLongExtra("_id", -1L)
        job = CoroutineScope(Dispatchers.Main).launch {
            val report = withContext(Dispatchers.IO) { coverage(id) }
            // The text is not updated once the activity is finishing. A null report means the
            // area, its layer or its box was missing.
            if (!isFinishing) text.text = report ?: getString(R.string.download_not_found)
        }
    }

    override fun onDestroy() {
        job?.cancel()
        super.onDestroy()
    }

    private fun coverage(id: Long): String? {
        val db = CacheMapDatabase.getInstance(this)
        val info = db.getInfo(id) ?: return null
        val layer = db.getLayer(this, info) ?: return null
        val bbox = info.bbox ?: return null
        val root = MapAppUtils.getCacheRootDir(this)
        val sb = StringBuilder()
        for (z in info.minZoom..info.maxZoom) {
            // Once the activity is destroyed, no further zoom levels are added, but the lines
            // built so far are still returned.
            if (isDestroyed) break
            var total = 0L
            var cached = 0L
            // Each zoom level gets a new iterator built with a copy() of the layer's projection,
            // or with null when the layer has none.
            TileIterator(TileIterator.Mode.LINEAR, layer.projection?.copy()).apply {
                countTiles(bbox, z, z, layer.tileSizePx)
                iterate(bbox, z, z, object : TileIterator.Callback {
                    override fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}
                    override fun onTile(tx: Long, ty: Long, z: Int) {
                        // Every visited tile counts towards total. A tile counts as cached only
                        // when the layer gives it a path and that file exists under root.
                        total++
                        if (layer.getTileCachePath(tx, ty, z)?.let { File(root, it).exists() } == true) cached++
                    }
                    override fun onFinished() {}
                    // Lets the walk stop early while the activity is closing.
                    override fun isCancelled() = isFinishing || isDestroyed
                })
            }
            // The percentage is rounded down by integer division: 7 cached of 9 tiles gives 700 /
            // 9 = 77. A level with no tiles reports 0 rather than dividing by zero.
            val percent = if (total > 0) cached * 100 / total else 0
            sb.append(getString(R.string.coverage_line, z, cached, total, percent)).append('\n')
        }
        return sb.toString()
    }
}
