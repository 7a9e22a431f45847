package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import geo.GeoPoint
import geo.ScreenPoint

/**
 * Points of a route drawn over the map as a line; [closed] joins the last point to the first and
 * fills the shape (a highlighted stretch of a route).
 */
open class RouteOverlay(protected val ctx: Context, val routeId: Long, private val closed: Boolean = false) : DrawingContainer() {

    protected val points = ArrayList<GeoPoint>()
    private val sp = ScreenPoint()
    private val path = Path()

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = HIGHLIGHT_COLOR
        strokeWidth = 3f * ctx.resources.displayMetrics.density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        style = if (closed) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
    }

    fun setPoints(pts: List<GeoPoint>) {
        points.clear()
        points.addAll(pts)
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        if (points.size < 2) return
        path.reset()
        points.forEachIndexed { i, p ->
            mapView.projectPoint(p, sp)
            if (i == 0) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y)
        }
        if (closed) path.close()
        c.drawPath(path, paint)
    }

    companion object {
        /** Translucent blue. */
        const val HIGHLIGHT_COLOR = 0x802196F3.toInt()
    }
}
