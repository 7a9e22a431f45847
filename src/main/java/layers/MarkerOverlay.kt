/*
 * Draws a marker pinned at the map centre of its first draw, with a text block beside it. The
 * texts are built on demand and cached; updateLocation and refreshUnits clear the cache so the
 * next draw builds them again. Without an own fix only the title is shown; with one, distance and
 * bearing lines follow.
 */
package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.util.GeoCalculator
import app.util.UnitFormatter
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import geo.GeoPoint
import geo.ScreenPoint

/**
 * A marker set on the map (at the map centre when shown): a ring with a centre dot, and beside it
 * its title with the distance and bearing from the own position.
 */
class MarkerOverlay(
    ctx: Context, color: Int, private val size: Float, textSize: Float,
    private val title: String, private val distanceLabel: String, private val bearingLabel: String,
) : DrawingContainer() {

    private val appContext = ctx.applicationContext
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; this.color = color; strokeWidth = size / 6f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.BLACK; this.textSize = textSize }
    /**
     * Paint(text) copies the text paint, so the halo keeps its size and font but strokes in white.
     */
    private val halo = Paint(text).apply { this.color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = textSize / 5f }
    private val geo = GeoCalculator()
    private val pt = ScreenPoint()
    private var marker: GeoPoint? = null
    private var location: Location? = null
    private var lines: List<String>? = null

    fun setTextSize(size: Float) {
        text.textSize = size
        halo.textSize = size
        // Keeps the halo stroke at a fifth of the text size, as in the constructor; e.g. 30 px
        // text gives a 6 px outline.
        halo.strokeWidth = size / 5f
    }

    fun updateLocation(loc: Location) {
        location = loc
        lines = null
    }

    /** The unit settings changed: the texts are built again. */
    fun refreshUnits() {
        lines = null
    }

    private fun buildLines(p: GeoPoint): List<String> {
        val loc = location ?: return listOf(title)
        val dist = UnitFormatter.formatDistance(geo.distance(p, loc), null).formatWithUnit(appContext)
        // The bearing is taken from the own fix towards the marker.
        val bearing = UnitFormatter.formatBearing(geo.bearing(loc, p).toFloat(), null).formatWithUnit(appContext)
        return listOf(title, "$distanceLabel: $dist", "$bearingLabel: $bearing")
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        // The first draw fixes the marker at the current map centre; later map moves leave it
        // there.
        val p = marker ?: mapView.getMapCenter().also { marker = it }
        mapView.projectPoint(p, pt)
        c.drawCircle(pt.x, pt.y, size / 2f, ring)
        c.drawCircle(pt.x, pt.y, size / 10f, ring)
        val texts = lines ?: buildLines(p).also { lines = it }
        // The first baseline sits at the top of the ring, and the block starts three quarters of
        // the marker size to the right of the centre.
        var y = pt.y - size / 2f
        val x = pt.x + size * 0.75f
        for (t in texts) {
            // The white halo goes first so the black text lies on top of its outline.
            c.drawText(t, x, y, halo)
            c.drawText(t, x, y, text)
            // Line spacing is 1.2 times the text size, e.g. 36 px for 30 px text.
            y += text.textSize * 1.2f
        }
    }
}
