/*
 * Remembers the destination from each navigation update, dropping it on arrival. Every draw
 * projects the destination to the screen and draws nothing when it lands inside the canvas.
 * Otherwise it builds an arrow shape, turns it toward the destination as seen from the canvas
 * centre, and draws it filled and outlined near the top centre.
 */
package nav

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
import navigation.NavigationState

/**
 * While navigating, an arrow at the top of the map that points from the map centre to the
 * destination, so it can be found when it is off screen.
 */
class NavArrowOverlay(ctx: Context) : DrawingContainer() {

    private val density = ctx.resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.rgb(0, 172, 193) }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 2f * density }
    private val arrow = Path()
    private val center = ScreenPoint()
    private val dest = ScreenPoint()
    private var destination: GeoPoint? = null

    fun onNavigationUpdate(info: NavigationState) {
        // Clearing on arrival makes drawOverlay return at once.
        destination = if (info.isArrived) null else info.destination
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val d = destination ?: return
        mapView.projectPoint(d, dest)
        // Bounds are inclusive: a destination exactly on the edge counts as visible.
        if (dest.x in 0f..c.width.toFloat() && dest.y in 0f..c.height.toFloat()) return
        center.set(c.width / 2f, c.height / 2f)
        // atan2(dx, -dy) gives degrees clockwise from screen up, as Canvas.rotate expects: a
        // destination straight right gives 90, straight up 0.
        val angle = Math.toDegrees(Math.atan2((dest.x - center.x).toDouble(), (center.y - dest.y).toDouble())).toFloat()
        val s = 16f * density
        arrow.rewind()
        // The tip points up at (0, -s) and the notch sits at (0, s/2), so after rotation the tip
        // faces the destination.
        arrow.moveTo(0f, -s)
        arrow.lineTo(s * 0.7f, s)
        arrow.lineTo(0f, s * 0.5f)
        arrow.lineTo(-s * 0.7f, s)
        arrow.close()
        c.save()
        // The arrow is placed 3s below the top edge, while its angle is taken from the canvas
        // centre.
        c.translate(center.x, 3 * s)
        c.rotate(angle)
        c.drawPath(arrow, fill)
        c.drawPath(arrow, outline)
        c.restore()
    }

    override fun cleanup() {
        destination = null
        super.cleanup()
    }
}
