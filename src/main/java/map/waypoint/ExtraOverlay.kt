/*
 * Draws a cross hair at the canvas centre, with arms reaching 12 dp each way, regardless of the
 * map's state.
 */
package map.waypoint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer

/** A cross hair at the map centre, for placing points precisely. */
class ExtraOverlay(ctx: Context) : DrawingContainer() {

    private val size = 12f * ctx.resources.displayMetrics.density
    private val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = size / 6f }
    private val light = Paint(dark).apply { color = Color.WHITE; strokeWidth = size / 2.5f }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val x = c.width / 2f
        val y = c.height / 2f
        // The wide white stroke is drawn first and the thin black one on top, giving an outlined
        // cross that shows on dark and light maps. For a 12 px size the strokes are 4.8 px and 2
        // px wide.
        for (p in arrayOf(light, dark)) {
            c.drawLine(x - size, y, x + size, y, p)
            c.drawLine(x, y - size, x, y + size, p)
        }
    }
}
