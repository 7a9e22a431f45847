/*
 * The caller sets route and feeds NavigationState updates; each draw projects every route point
 * into a reused array of screen coordinates. Points are split into a dimmed passed line and a
 * full-colour ahead line, and the last point gets a ring. handleTouch tests against the
 * coordinates from the latest draw, so it hits what was last drawn rather than the current route.
 */
package overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.R
import drawing.DrawingContainer
import geo.ScreenPoint
import navigation.NavigationState
import navigation.RouteTracker

/**
 * The route being navigated: the part still ahead in [color], the passed part dimmed, and the
 * destination ringed. A touch near the line hits it ([handleTouch]).
 */
class NavRouteOverlay(ctx: Context) : DrawingContainer() {

    private val density = ctx.resources.displayMetrics.density
    private val ahead = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = 6f * density
    }
    /**
     * Copies the ahead paint's stroke settings; the color setter restores alpha 90 because setting
     * a colour also replaces the alpha.
     */
    private val passed = Paint(ahead).apply { alpha = 90 }
    private val aheadPath = Path()
    private val passedPath = Path()
    private val pt = ScreenPoint()
    /**
     * x,y pairs per point; it only grows. screenCount says how many pairs the last draw filled.
     */
    private var screen = FloatArray(0)
    private var screenCount = 0
    private var state: NavigationState? = null

    /** The navigated route, null for none. */
    var route: RouteTracker? = null

    var color: Int = getDefaultColor(ctx)
        set(value) {
            field = value
            ahead.color = value
            passed.color = value
            passed.alpha = 90
        }

    var lineWidth: Float
        get() = ahead.strokeWidth
        set(value) {
            ahead.strokeWidth = value
            passed.strokeWidth = value
        }

    init {
        // A property initializer stores only the backing field, so the setter is called here to
        // colour both paints.
        color = getDefaultColor(ctx)
    }

    /** The navigation moved on: points behind the current one are drawn as passed. */
    fun onNavigationUpdate(info: NavigationState) {
        state = info
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val r = route ?: return
        val pts = r.routePoints
        if (pts.isEmpty()) return
        if (screen.size < pts.size * 2) screen = FloatArray(pts.size * 2)
        // After arrival every point counts as passed.
        val arrived = state?.isArrived == true
        aheadPath.rewind()
        passedPath.rewind()
        var inAhead = false
        pts.forEachIndexed { i, p ->
            mapView.projectPoint(p, pt)
            screen[i * 2] = pt.x
            screen[i * 2 + 1] = pt.y
            val isPassed = arrived || p.isPassed
            if (i == 0) {
                passedPath.moveTo(pt.x, pt.y)
                // passedPath always starts at point 0; with no further lineTo it draws nothing.
                if (!isPassed) { aheadPath.moveTo(pt.x, pt.y); inAhead = true }
            } else if (isPassed && !inAhead) {
                passedPath.lineTo(pt.x, pt.y)
            } else {
                if (!inAhead) {
                    // The ahead line starts at the previous point so it joins the end of the
                    // passed line.
                    aheadPath.moveTo(screen[i * 2 - 2], screen[i * 2 - 1])
                    inAhead = true
                }
                aheadPath.lineTo(pt.x, pt.y)
            }
        }
        screenCount = pts.size
        c.drawPath(passedPath, passed)
        c.drawPath(aheadPath, ahead)
        val n = pts.size - 1
        // A ring of 1.5 times the line width at the last point: 9 dp with the default 6 dp width.
        c.drawCircle(screen[n * 2], screen[n * 2 + 1], ahead.strokeWidth * 1.5f, ahead)
    }

    /** True when [e] is within touch distance of the drawn route. */
    fun handleTouch(e: MotionEvent): Boolean {
        if (!isEnabled() || route == null) return false
        // Touch tolerance is 12 dp plus the line width: at density 2 with the default width, 24 +
        // 12 = 36 px.
        val slop = 12f * density + ahead.strokeWidth
        // Before the first draw screenCount is 0 and the loop returns nothing, so the result is
        // false.
        for (i in 1 until screenCount) {
            val ax = screen[i * 2 - 2]; val ay = screen[i * 2 - 1]
            val dx = screen[i * 2] - ax; val dy = screen[i * 2 + 1] - ay
            val len2 = dx * dx + dy * dy
            // t is where the touch projects onto the segment, clamped to its ends; for a
            // zero-length segment the distance is taken to its start point.
            val t = if (len2 == 0f) 0f else (((e.x - ax) * dx + (e.y - ay) * dy) / len2).coerceIn(0f, 1f)
            if (Math.hypot((e.x - ax - t * dx).toDouble(), (e.y - ay - t * dy).toDouble()) <= slop) return true
        }
        return false
    }

    override fun cleanup() {
        route = null
        state = null
        super.cleanup()
    }

    companion object {
        /** The colour of the navigated route when none is set. */
        fun getDefaultColor(ctx: Context) = ContextCompat.getColor(ctx, R.color.routeNavColor)
    }
}
