package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import geo.GeoPoint
import geo.ScreenPoint

/**
 * A vector shape laid on the ground layer, below tracks and symbols: its closed parts are filled
 * translucently and outlined, its open parts drawn as lines.
 */
class GroundOverlay(ctx: Context) : DrawingContainer() {

    private val density = ctx.resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.argb(60, 255, 120, 0) }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(230, 90, 0); strokeWidth = 2f * density }
    private val path = Path()
    private val pt = ScreenPoint()
    private var parts: List<List<GeoPoint>> = emptyList()
    private var closed = false

    /** Shows the [parts] of a shape, as areas when [closed]. */
    fun setGeometry(parts: List<List<GeoPoint>>, closed: Boolean) {
        this.parts = parts.map { ArrayList(it) }
        this.closed = closed
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        for (part in parts) {
            if (part.isEmpty()) continue
            path.rewind()
            part.forEachIndexed { i, p ->
                mapView.projectPoint(p, pt)
                if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
            }
            if (closed) {
                path.close()
                c.drawPath(path, fill)
            }
            c.drawPath(path, outline)
        }
    }
}
