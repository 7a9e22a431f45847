/*
 * Keeps the last fix and an optional heading source; each draw projects the fix, draws a ring, and
 * then either a centre dot or an arrow turned by the heading minus the map rotation. The screen
 * position from the last draw is kept so hitTest can check taps against it.
 */
package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.MotionEvent
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.R
import drawing.DrawingContainer
import geo.LocationSource
import geo.ScreenPoint

/**
 * The own position: an arrow pointing along the heading inside a ring in [circleColor]; without a
 * heading only the ring and a dot are drawn.
 */
class LocationOverlay(ctx: Context) : DrawingContainer() {

    private val density = ctx.resources.displayMetrics.density
    /**
     * e.g. at density 2 the radius is 28 px, and hitTest accepts taps within 42 px of the centre.
     */
    private val radius = 14f * density
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f * density }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 1.5f * density }
    private val arrow = Path()
    private val pt = ScreenPoint()
    private var location: Location? = null
    private var orientation: LocationSource? = null
    /**
     * Set on the first draw; hitTest answers false until then, since the screen position is not
     * known before.
     */
    private var drawn = false

    var circleColor: Int = Color.BLUE
        set(value) {
            field = value
            ring.color = value
            fill.color = value
        }

    /**
     * Backed by the ring paint's stroke width, so it always reads what the ring draws with.
     */
    var lineWidth: Float
        get() = ring.strokeWidth
        set(value) { ring.strokeWidth = value }

    /** True while a position is drawn. */
    val isVisible: Boolean get() = isEnabled() && location != null

    init {
        // A property initializer sets the backing field without the setter, so this call is what
        // colours the ring and fill paints.
        circleColor = Color.BLUE
    }

    fun setLocation(loc: Location) {
        location = loc
    }

    fun getLocation(): Location? = location

    /** The heading source; null uses the fix's own bearing. */
    fun setOrientation(o: LocationSource?) {
        orientation = o
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.my_location)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val loc = location ?: return
        mapView.projectLocation(loc, pt)
        drawn = true
        c.drawCircle(pt.x, pt.y, radius, ring)
        // A set heading source wins, even with bearing 0; otherwise the fix's bearing is used when
        // it has one.
        val bearing = orientation?.bearing ?: if (loc.hasBearing()) loc.bearing else null
        if (bearing == null) {
            c.drawCircle(pt.x, pt.y, radius / 3f, fill)
            c.drawCircle(pt.x, pt.y, radius / 3f, outline)
            return
        }
        arrow.rewind()
        // The arrow is built around the origin with its tip at the top, so a rotation of 0 points
        // it up the screen.
        arrow.moveTo(0f, -radius * 0.8f)
        arrow.lineTo(radius * 0.55f, radius * 0.6f)
        arrow.lineTo(0f, radius * 0.3f)
        arrow.lineTo(-radius * 0.55f, radius * 0.6f)
        arrow.close()
        // save and restore undo the translate and rotate, so later drawing on this canvas is
        // unaffected.
        c.save()
        c.translate(pt.x, pt.y)
        // Canvas rotation is clockwise in degrees, like compass bearings; subtracting the map
        // rotation keeps the arrow true to the map.
        c.rotate(bearing - mapView.mapRotation)
        c.drawPath(arrow, fill)
        c.drawPath(arrow, outline)
        c.restore()
    }

    /** True when [e] is on the drawn position. */
    fun hitTest(e: MotionEvent): Boolean = drawn && isVisible && Math.hypot((e.x - pt.x).toDouble(), (e.y - pt.y).toDouble()) <= radius * 1.5f
}
