/*
 * Draws polylines of geo points, each kept as a Line with its own paint and bounds, plus optional
 * start and end symbols; points given to the constructor become one line with id -1. Each frame,
 * drawOverlay skips lines whose bounds miss the visible box, and drawLine projects the rest and
 * stores their screen coordinates in the Line. lineAt and hitTest then test touches against those
 * stored coordinates, so a hit reflects the last drawn frame. All access to the line list is
 * synchronized on the list.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import drawing.DrawingContainer
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint

/**
 * Lines through geo points (a route, or the segments of tracks), each with its own colour, with
 * start and end symbols. Remembers where it drew each line, so a touch near one finds it.
 */
open class RouteLineOverlay(
    ctx: Context, private var lineColor: Int, private var lineWidth: Float, points: List<GeoPoint>?, showIcons: Boolean,
    private val startSymbol: MapIconProvider.SymbolType = MapIconProvider.SymbolType.TrackSegmentStart,
    private val endSymbol: MapIconProvider.SymbolType = MapIconProvider.SymbolType.TrackSegmentEnd,
) : DrawingContainer() {

    /** One drawn line; [id] is the route or track it belongs to, -1 for none. */
    protected class Line(val id: Long, val points: List<GeoPoint>, val paint: Paint) {
        /**
         * Widened by addLine from an inverted box, so it ends up holding the extent of the line's
         * points.
         */
        val bounds = BoundingBox()
        /**
         * Screen x,y pairs from the last draw, two floats per point; the array can be longer than
         * needed, so screenCount (in points, not floats) marks the valid part and is 0 when the
         * line was not drawn.
         */
        var screen = FloatArray(0)
        var screenCount = 0
    }

    /**
     * Falls back to ctx itself when it has no application context.
     */
    protected val appContext: Context = ctx.applicationContext ?: ctx
    protected val lines = ArrayList<Line>()
    private val icons = MapIconProvider(ctx)
    /**
     * Touch tolerance of 12 dp in pixels, e.g. 36 px at density 3.
     */
    private val hitSlop = 12f * ctx.resources.displayMetrics.density
    private val path = Path()
    private val pt = ScreenPoint()
    private val view = BoundingBox()

    var showStartIcon = showIcons
    var showEndIcon = showIcons

    init {
        // Only here does the constructor's colour reach a line; a null list leaves the overlay
        // without lines until setPoints.
        if (points != null) addLine(-1L, points, lineColor)
    }

    protected fun newPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        this.color = color
        strokeWidth = lineWidth
    }

    protected fun addLine(id: Long, points: List<GeoPoint>, color: Int) {
        // Empty lists add nothing, so every stored line has at least one point, which drawLine
        // relies on for the start symbol.
        if (points.isEmpty()) return
        // The points are copied, so later changes to the caller's list do not change the drawn
        // line.
        val line = Line(id, ArrayList(points), newPaint(color))
        val b = line.bounds
        // Starts inverted (north -90, east -180, south 90, west 180, in the north, east, south,
        // west order getVisibleBoundingBox also uses), so the first point sets every edge and
        // later points only widen it.
        b.set(-90.0, -180.0, 90.0, 180.0)
        points.forEach {
            b.north = maxOf(b.north, it.latitude); b.south = minOf(b.south, it.latitude)
            b.east = maxOf(b.east, it.longitude); b.west = minOf(b.west, it.longitude)
        }
        synchronized(lines) { lines.add(line) }
    }

    /** Shows [points] as the only line. */
    fun setPoints(points: List<GeoPoint>) {
        // Lines of every id are dropped, not just the -1 line.
        synchronized(lines) { lines.clear() }
        addLine(-1L, points, lineColor)
    }

    fun getLineColor() = lineColor

    /** The colour the line of route or track [id] is drawn in, else the overlay's colour. */
    fun getLineColor(id: Long): Int = synchronized(lines) { lines.firstOrNull { it.id == id }?.paint?.color } ?: lineColor

    /**
     * Recolours every line, including lines added with their own colour, and becomes the colour of
     * lines setPoints adds later.
     */
    open fun setLineColor(color: Int) {
        lineColor = color
        synchronized(lines) { lines.forEach { it.paint.color = color } }
    }

    /**
     * Applies to the existing paints and, through newPaint, to lines added later.
     */
    open fun setLineWidth(width: Float) {
        lineWidth = width
        synchronized(lines) { lines.forEach { it.paint.strokeWidth = width } }
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(view)
        synchronized(lines) {
            for (line in lines) {
                // Reset before the bounds test, so a line skipped this frame cannot be hit by
                // lineAt through coordinates from an earlier frame.
                line.screenCount = 0
                if (!view.intersects(line.bounds)) continue
                drawLine(c, mapView, line)
            }
        }
    }

    protected fun drawLine(c: Canvas, mapView: MapViewController, line: Line) {
        val pts = line.points
        // The buffer only grows: a 10-point line needs 20 floats, and a later 4-point line reuses
        // that array.
        if (line.screen.size < pts.size * 2) line.screen = FloatArray(pts.size * 2)
        path.rewind()
        pts.forEachIndexed { i, p ->
            mapView.projectPoint(p, pt)
            line.screen[i * 2] = pt.x
            line.screen[i * 2 + 1] = pt.y
            if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
        }
        line.screenCount = pts.size
        c.drawPath(path, line.paint)
        // Lines are never empty, so the first pair always exists.
        if (showStartIcon) icons.getSymbolEntry(startSymbol).draw(c, ScreenPoint(line.screen[0], line.screen[1]))
        // A one-point line gets only the start symbol; the end symbol sits at the last pair, e.g.
        // floats 8 and 9 for 5 points.
        if (showEndIcon && pts.size > 1) {
            val n = pts.size - 1
            icons.getSymbolEntry(endSymbol).draw(c, ScreenPoint(line.screen[n * 2], line.screen[n * 2 + 1]))
        }
    }

    /** The line drawn within touch distance of [x], [y] in the last frame, or null. */
    protected fun lineAt(x: Float, y: Float): Line? = synchronized(lines) {
        // lastOrNull prefers the line drawn last, which lies on top. A line of one drawn point is
        // hit within hitSlop of that point; a longer line is hit when any of its segments is.
        lines.lastOrNull { line ->
            (1 until line.screenCount).any { i ->
                segmentDistance(x, y, line.screen[i * 2 - 2], line.screen[i * 2 - 1], line.screen[i * 2], line.screen[i * 2 + 1]) <= hitSlop
            } || (line.screenCount == 1 && Math.hypot((x - line.screen[0]).toDouble(), (y - line.screen[1]).toDouble()) <= hitSlop)
        }
    }

    /** True when [e] is on a drawn line. */
    open fun hitTest(e: MotionEvent): Boolean = isEnabled() && lineAt(e.x, e.y) != null

    /**
     * Projects the touch onto segment AB as a fraction t, clamped to 0..1 so points beyond an end
     * measure to that end; a zero-length segment measures to A. Example: A (0,0), B (10,0), P
     * (15,4) gives t 1.5, clamped to 1, so the distance is hypot(5, 4), about 6.4.
     */
    private fun segmentDistance(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
        return Math.hypot((px - ax - t * dx).toDouble(), (py - ay - t * dy).toDouble()).toFloat()
    }
}
