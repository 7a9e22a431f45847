package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * The symbols waypoints (by their icon id) and track marks are drawn with: drawable, GPX symbol
 * name, and the marker geometry used for drawing and hit-testing on the map.
 */
class MapIconProvider(ctx: Context) {

    enum class SymbolType(val id: Int, val symbolName: String, @DrawableRes val drawableRes: Int) {
        Waypoint(0, "Waypoint", R.drawable.wp_sym_waypoint),
        Flag(1, "Flag, Blue", R.drawable.wp_sym_flag),
        Summit(2, "Summit", R.drawable.wp_sym_summit),
        Campground(3, "Campground", R.drawable.wp_sym_camp),
        Hut(4, "Lodge", R.drawable.wp_sym_hut),
        TrailHead(5, "Trail Head", R.drawable.wp_sym_trailhead),
        Parking(6, "Parking Area", R.drawable.wp_sym_parking),
        DrinkingWater(7, "Drinking Water", R.drawable.wp_sym_water),
        ScenicArea(8, "Scenic Area", R.drawable.wp_sym_viewpoint),
        DangerArea(9, "Danger Area", R.drawable.wp_sym_danger),
        TrackSegmentStart(100, "Start", R.drawable.map_track_start),
        TrackSegmentEnd(101, "End", R.drawable.map_track_end);

        companion object {
            fun fromId(id: Int): SymbolType? = entries.firstOrNull { it.id == id }
        }
    }

    /** A symbol with its drawable, drawn centred on a point. */
    inner class SymbolEntry(val type: SymbolType) {
        val typeId get() = type.id
        @get:DrawableRes val resId get() = type.drawableRes
        @get:DrawableRes val drawableRes get() = type.drawableRes
        @get:DrawableRes val imageResId get() = type.drawableRes
        @get:DrawableRes val iconResId get() = type.drawableRes

        fun draw(canvas: Canvas, pt: PointF) {
            val d = drawable(type)
            val w = d.intrinsicWidth
            val h = d.intrinsicHeight
            d.setBounds((pt.x - w / 2f).toInt(), (pt.y - h / 2f).toInt(), (pt.x + w / 2f).toInt(), (pt.y + h / 2f).toInt())
            d.draw(canvas)
        }
    }

    /** Marker geometry of a waypoint symbol: size in px, anchor as a fraction of the size, free space below. */
    class TrackIcon(private val w: Float, private val h: Float, private val ax: Float, private val ay: Float) {
        fun width() = w
        fun height() = h
        fun anchorX() = ax
        fun anchorY() = ay
        fun bottomOffset() = 0f
    }

    private val appContext = ctx.applicationContext ?: ctx
    private val drawables = HashMap<SymbolType, Drawable>()
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x800099FF.toInt() }

    private fun drawable(type: SymbolType): Drawable = drawables.getOrPut(type) {
        ContextCompat.getDrawable(appContext, type.drawableRes)!!.mutate()
    }

    fun getSymbolEntry(type: SymbolType) = SymbolEntry(type)

    /** The entry of a waypoint icon id, null for an unknown id. */
    fun getSymbolEntry(iconId: Int): SymbolEntry? = SymbolType.fromId(iconId)?.let { SymbolEntry(it) }

    fun entryFor(iconId: Int) = getSymbolEntry(iconId)

    fun symbolFor(iconId: Int) = getSymbolEntry(iconId)

    fun getSymbol(iconId: Int) = getSymbolEntry(iconId)

    fun resolve(iconId: Int) = getSymbolEntry(iconId)

    /** Marker geometry for a waypoint icon id; an unknown id is drawn as the plain waypoint symbol. */
    fun getTrackIcon(iconId: Int): TrackIcon? {
        val d = drawable(SymbolType.fromId(iconId) ?: SymbolType.Waypoint)
        return TrackIcon(d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat(), 0.5f, 0.5f)
    }

    /** Draws the symbol of [iconId] centred on ([x], [y]), scaled; a highlighted one gets a halo. */
    fun drawIcon(canvas: Canvas, iconId: Int, x: Float, y: Float, scale: Float, highlight: Boolean) {
        val d = drawable(SymbolType.fromId(iconId) ?: SymbolType.Waypoint)
        val hw = d.intrinsicWidth * scale / 2f
        val hh = d.intrinsicHeight * scale / 2f
        if (highlight) canvas.drawCircle(x, y, maxOf(hw, hh) * 1.5f, highlightPaint)
        d.setBounds((x - hw).toInt(), (y - hh).toInt(), (x + hw).toInt(), (y + hh).toInt())
        d.draw(canvas)
    }
}
