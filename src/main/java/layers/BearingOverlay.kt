/*
 * Keeps the last non-null fix and, when it has a bearing, draws a dashed red line from its screen
 * position in the direction of travel, turned by the map's rotation.
 */
package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.R
import drawing.DrawingContainer
import geo.ScreenPoint

/** A line from the own position along the direction of travel, out to the edge of the map. */
class BearingOverlay(ctx: Context) : DrawingContainer() {

    private val density = ctx.resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.RED
        strokeWidth = 2f * density
        pathEffect = DashPathEffect(floatArrayOf(8f * density, 4f * density), 0f)
    }
    private val pt = ScreenPoint()
    private var location: Location? = null

    fun setLocation(loc: Location?) {
        if (loc != null) location = loc
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.bearing)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val loc = location ?: return
        if (!loc.hasBearing()) return
        mapView.projectLocation(loc, pt)
        // The canvas diagonal is the longest distance on screen, so the line reaches past the edge
        // from any start point.
        val length = Math.hypot(c.width.toDouble(), c.height.toDouble())
        val angle = Math.toRadians((loc.bearing - mapView.mapRotation).toDouble())
        // Screen y grows downward, hence the minus on the cosine; e.g. bearing 90 on an unrotated
        // map gives sine 1 and cosine 0, a line straight to the right.
        c.drawLine(pt.x, pt.y, (pt.x + Math.sin(angle) * length).toFloat(), (pt.y - Math.cos(angle) * length).toFloat(), line)
    }
}
