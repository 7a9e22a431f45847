/*
 * Keeps the last non-null fix and, on each draw, turns its accuracy into a screen radius with the
 * map's metres per pixel, then paints a translucent disc and two rings at the projected position.
 * Nothing is drawn without a fix, without an accuracy, or when metres per pixel is not positive.
 */
package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.R
import drawing.DrawingContainer
import geo.ScreenPoint

/**
 * The accuracy circle around the last fix: its radius is the fix's accuracy in metres, drawn in
 * [color] over a wider [haloColor] ring so it stays visible on dark and light maps.
 */
class AccuracyOverlay(ctx: Context, haloWidth: Float, color: Int, strokeWidth: Float, haloColor: Int) : DrawingContainer() {

    private val appContext = ctx.applicationContext
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
        // Alpha is set after the colour because setting a colour also sets the paint's alpha.
        alpha = 40
    }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = haloColor
        // The halo is wider than the ring by haloWidth, so half of that shows on each side of the
        // ring.
        this.strokeWidth = haloWidth + strokeWidth
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = color
        this.strokeWidth = strokeWidth
    }
    private val pt = ScreenPoint()
    private var location: Location? = null

    fun setLocation(loc: Location?) {
        // A null fix leaves the last one in place.
        if (loc != null) location = loc
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.accuracy)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val loc = location ?: return
        val mpp = mapView.metersPerPixel
        if (!loc.hasAccuracy() || mpp <= 0.0) return
        // e.g. 30 m accuracy at 2 m per pixel gives a 15 px radius.
        val r = (loc.accuracy / mpp).toFloat()
        mapView.projectLocation(loc, pt)
        c.drawCircle(pt.x, pt.y, r, fill)
        c.drawCircle(pt.x, pt.y, r, halo)
        // Drawn last so the ring lies over the middle of the halo.
        c.drawCircle(pt.x, pt.y, r, ring)
    }
}
