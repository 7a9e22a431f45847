package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import drawing.DrawingContainer
import geo.GeoPoint3
import geo.ScreenPoint

/**
 * Base of the editing overlays (route edit, measure): touch hooks the editors call, and a "spot"
 * view that shows the map around a dragged point magnified, as the finger covers it.
 */
abstract class BaseOverlay(ctx: Context, private var spotView: ImageView?) : DrawingContainer() {

    protected var context: Context = ctx
        private set

    /** True while a point is being dragged. */
    var dragMode: Boolean = false
        set(value) {
            field = value
            if (!value) spotView?.visibility = View.GONE
        }

    private var overlayId = 0

    private var spotBitmap: Bitmap? = null

    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        strokeWidth = 2f
    }

    fun attachContext(ctx: Context) {
        context = ctx
    }

    fun setOverlayId(id: Int) {
        overlayId = id
    }

    fun getOverlayId(): Int = overlayId

    fun setSpotView(view: ImageView?) {
        spotView = view
    }

    /** A finger went down at [x], [y]; true when it grabbed something of the overlay. */
    open fun onTouchDown(x: Float, y: Float, mapView: MapViewController): Boolean = false

    /** Draws a small symbol of the overlay, e.g. for a legend. */
    open fun drawIndicator(c: Canvas) {}

    /** A tap handed over by the editor. */
    fun onTouch(e: MotionEvent, mapView: MapViewController): Boolean = onSingleTap(e, mapView)

    /** A touch of a drag gesture handed over by the editor: down grabs, the rest moves and drops. */
    fun onDrag(e: MotionEvent, mapView: MapViewController): Boolean =
        if (e.actionMasked == MotionEvent.ACTION_DOWN) onTouchDown(e.x, e.y, mapView)
        else onTouchEvent(e, mapView)

    /** The screen position of [gp]; the map view's projection already applies its [matrix]. */
    protected fun projectToScreen(mapView: MapViewController, gp: GeoPoint3, matrix: Matrix?, out: ScreenPoint): ScreenPoint =
        mapView.projectPoint(gp, out)

    /** Shows the map around [x], [y] (screen px) magnified twice in the spot view, with a cross at the point. */
    protected fun moveSelectedTo(mapView: MapViewController, x: Int, y: Int) {
        val iv = spotView ?: return
        val view = mapView as? View ?: return
        val w = iv.width - iv.paddingLeft - iv.paddingRight
        val h = iv.height - iv.paddingTop - iv.paddingBottom
        iv.visibility = View.VISIBLE
        if (w <= 0 || h <= 0) return
        val bm = spotBitmap?.takeIf { it.width == w && it.height == h }
            ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { spotBitmap = it }
        val c = Canvas(bm)
        c.save()
        c.translate(w / 2f, h / 2f)
        c.scale(SPOT_ZOOM, SPOT_ZOOM)
        c.translate(-x.toFloat(), -y.toFloat())
        view.draw(c)
        c.restore()
        c.drawLine(w / 2f - CROSS, h / 2f, w / 2f + CROSS, h / 2f, crossPaint)
        c.drawLine(w / 2f, h / 2f - CROSS, w / 2f, h / 2f + CROSS, crossPaint)
        iv.setImageBitmap(bm)
    }

    override fun detach() {
        dragMode = false
    }

    private companion object {
        const val SPOT_ZOOM = 2f
        const val CROSS = 12f
    }
}
