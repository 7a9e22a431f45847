/*
 * Draws the current map centre as text in the user's coordinate format, centred at the top of the
 * canvas on a translucent white box. Each frame reads the centre into a reused point, formats it,
 * and sizes the box from the measured text width.
 */
package map.waypoint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import geo.GeoPoint

/** The coordinates of the map centre, in the user's coordinate format, at the top of the map. */
class CenterCoordsOverlay(ctx: Context) : DrawingContainer() {

    private val appContext = ctx.applicationContext
    private val density = ctx.resources.displayMetrics.density
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        // Using scaledDensity makes the text follow the user's font-size setting.
        textSize = 14f * ctx.resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    private val background = Paint().apply { color = Color.argb(200, 255, 255, 255) }
    private val center = GeoPoint()

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getMapCenter(center)
        val label = CoordFormatFactory.getFormatter(appContext).formatPoint(center, " ")
        // w is the box's half-width: half the text width plus 6 dp padding on each side.
        val w = text.measureText(label) / 2f + 6f * density
        val top = 8f * density
        // Example: with a 14 px text size, the box is 19.6 px tall and the baseline sits 4.9 px
        // above its bottom edge.
        val bottom = top + text.textSize * 1.4f
        c.drawRect(c.width / 2f - w, top, c.width / 2f + w, bottom, background)
        c.drawText(label, c.width / 2f, bottom - text.textSize * 0.35f, text)
    }
}
