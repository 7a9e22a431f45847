package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the tile grid of the zoom level a bulk download is working on: tiles being loaded, saved and failed
 * in their own colours. The download calls it from its worker threads.
 */
class BulkDownloadProgressView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private enum class State(val color: Int) {
        LOADING(0xFFFFC107.toInt()), SAVED(0xFF43A047.toInt()), FAILED(0xFFE53935.toInt())
    }

    @Volatile private var zoom = -1
    @Volatile private var minX = 0L
    @Volatile private var minY = 0L
    @Volatile private var maxX = -1L
    @Volatile private var maxY = -1L
    @Volatile private var allDone = false
    private val tiles = ConcurrentHashMap<Long, State>()
    private val paint = Paint()
    private val grid = Paint().apply { color = Color.LTGRAY; style = Paint.Style.STROKE }

    /** The download moved to zoom level [zoom], covering tiles [minX]..[maxX] / [minY]..[maxY]. */
    fun onTrackStats(zoom: Int, minX: Long, minY: Long, maxX: Long, maxY: Long) {
        this.zoom = zoom
        this.minX = minX
        this.minY = minY
        this.maxX = maxX
        this.maxY = maxY
        tiles.clear()
        postInvalidate()
    }

    fun onTileLoaded(tx: Long, ty: Long, z: Int) = mark(tx, ty, z, State.LOADING)

    /** Tile tx/ty of zoom [z] failed. */
    fun onTrackPoint(tx: Long, ty: Long, z: Int) = mark(tx, ty, z, State.FAILED)

    /** Tile tx/ty of zoom [z] is in the cache (at [path]). */
    fun onTrackMessage(tx: Long, ty: Long, z: Int, path: String?) = mark(tx, ty, z, State.SAVED)

    /** The whole download is done: every tile shows as saved. */
    fun finished() {
        allDone = true
        postInvalidate()
    }

    private fun mark(tx: Long, ty: Long, z: Int, state: State) {
        if (z != zoom || tx !in minX..maxX || ty !in minY..maxY) return
        tiles[(ty - minY) * (maxX - minX + 1) + (tx - minX)] = state
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cols = maxX - minX + 1
        val rows = maxY - minY + 1
        if (zoom < 0 || cols <= 0 || rows <= 0) return
        val cell = min(width.toFloat() / cols, height.toFloat() / rows)
        val left = (width - cell * cols) / 2
        val top = (height - cell * rows) / 2
        if (allDone) {
            paint.color = State.SAVED.color
            canvas.drawRect(left, top, left + cell * cols, top + cell * rows, paint)
        } else {
            for ((index, state) in tiles) {
                val x = left + (index % cols) * cell
                val y = top + (index / cols) * cell
                paint.color = state.color
                canvas.drawRect(x, y, x + max(1f, cell), y + max(1f, cell), paint)
            }
        }
        canvas.drawRect(left, top, left + cell * cols, top + cell * rows, grid)
    }
}
