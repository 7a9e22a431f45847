package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.miberen.mapapp.MapViewController
import geo.GeoPoint
import geo.ScreenPoint

/**
 * Route points drawn as dots: of [radiusM] metres on the ground, or of a few pixels when no
 * radius is given.
 */
class PointOverlay(ctx: Context, routeId: Long, point: GeoPoint?, private val radiusM: Double) : RouteOverlay(ctx, routeId) {

    constructor(ctx: Context) : this(ctx, -1L, null, 0.0)

    private val sp = ScreenPoint()
    private val minRadius = 3f * ctx.resources.displayMetrics.density

    init {
        point?.let { points.add(it) }
        paint.style = Paint.Style.FILL
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val mpp = mapView.metersPerPixel
        val r = if (radiusM > 0 && mpp > 0) maxOf(minRadius, (radiusM / mpp).toFloat()) else minRadius
        for (p in points) {
            mapView.projectPoint(p, sp)
            c.drawCircle(sp.x, sp.y, r, paint)
        }
    }
}
