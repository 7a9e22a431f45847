package app.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapViewController
import geo.BoundingBox
import geo.GeoPoint3
import geo.ScreenPoint
import kotlin.math.atan2
import kotlin.math.hypot

/** Draws arrow heads on the map: a north arrow at a point, or direction arrows along a line. */
class ArrowRenderer {

    private val path = Path()
    private val a = ScreenPoint()
    private val b = ScreenPoint()

    /** An arrow of [radius] at [p] pointing to grid north, i.e. turned by the map [rotation]. */
    fun draw(canvas: Canvas, p: ScreenPoint, radius: Float, rotation: Float, paint: Paint) {
        canvas.save()
        canvas.rotate(rotation, p.x, p.y)
        head(p.x, p.y, radius)
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    /**
     * Arrows along [points] in their direction, one per [spacing] screen pixels, over the stretches
     * inside [bbox]; each is drawn with [shadowPaint] under [linePaint].
     */
    fun drawArrows(canvas: Canvas, mapView: MapViewController, bbox: BoundingBox, points: List<GeoPoint3>,
                   linePaint: Paint, shadowPaint: Paint, spacing: Float = 120f) {
        if (points.size < 2) return
        val size = linePaint.strokeWidth * 2.5f
        var toNext = spacing / 2f
        for (i in 0 until points.size - 1) {
            val p0 = points[i]
            val p1 = points[i + 1]
            if (!bbox.contains(p0) && !bbox.contains(p1)) continue
            mapView.projectPoint(p0, a)
            mapView.projectPoint(p1, b)
            val len = hypot(b.x - a.x, b.y - a.y)
            if (len == 0f) continue
            val angle = Math.toDegrees(atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble())).toFloat() + 90f
            var d = toNext
            while (d <= len) {
                val x = a.x + (b.x - a.x) * d / len
                val y = a.y + (b.y - a.y) * d / len
                canvas.save()
                canvas.rotate(angle, x, y)
                head(x, y, size)
                canvas.drawPath(path, shadowPaint)
                canvas.drawPath(path, linePaint)
                canvas.restore()
                d += spacing
            }
            toNext = d - len
        }
    }

    /** An upward arrow head centred on ([x], [y]). */
    private fun head(x: Float, y: Float, r: Float) {
        path.reset()
        path.moveTo(x, y - r)
        path.lineTo(x + r * 0.7f, y + r * 0.7f)
        path.lineTo(x, y + r * 0.3f)
        path.lineTo(x - r * 0.7f, y + r * 0.7f)
        path.close()
    }
}
