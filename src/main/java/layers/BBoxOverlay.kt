/*
 * Draws and edits one bounding box: each draw projects the box's north-west and south-east corners
 * to a screen rectangle, shades the four bands around it, frames it and, on screen only, adds
 * corner handles. Touch handling projects the box again on press, finds the handle under the
 * finger, moves that corner's two edges while the finger moves, and normalizes the box on release.
 * The overlay works on its own copy of the box, which the drags change in place.
 */
package layers

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint

/**
 * A bounding box on the map (the area to trim or cache): the map outside it is shaded, the box is
 * framed, and its corners carry square handles that drag the box's edges.
 */
class BBoxOverlay(private val handleSize: Int, shadeColor: Int, frameColor: Int, strokeWidth: Float) : DrawingContainer() {

    private val shade = Paint().apply { color = shadeColor; style = Paint.Style.FILL }
    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = frameColor
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth
    }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = frameColor; style = Paint.Style.FILL }
    private val nw = ScreenPoint()
    private val se = ScreenPoint()
    private val screenBox = RectF()
    private val tmp = GeoPoint()

    /** The box, null until one is set. */
    var bbox: BoundingBox? = null
        private set

    /** The corner being dragged: 0 none, 1 north-west, 2 north-east, 3 south-east, 4 south-west. */
    private var dragCorner = 0

    fun setBBox(box: BoundingBox?) {
        // The box is copied and normalized, so dragging never changes the caller's object and the
        // edges start in order.
        bbox = box?.let { BoundingBox().set(it).normalize() }
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val box = bbox ?: return
        project(mapView, box)
        val w = c.width.toFloat()
        val h = c.height.toFloat()
        // The top and bottom bands span the full width and the side bands only the box's height,
        // so no area is shaded twice.
        c.drawRect(0f, 0f, w, screenBox.top, shade)
        c.drawRect(0f, screenBox.bottom, w, h, shade)
        c.drawRect(0f, screenBox.top, screenBox.left, screenBox.bottom, shade)
        c.drawRect(screenBox.right, screenBox.top, w, screenBox.bottom, shade)
        c.drawRect(screenBox, frame)
        // Handles are left out when drawing to other targets.
        if (drawTarget == DrawTarget.SCREEN) {
            val hs = handleSize / 2f
            for ((x, y) in corners()) c.drawRect(x - hs, y - hs, x + hs, y + hs, handle)
        }
    }

    private fun project(mapView: MapViewController, box: BoundingBox) {
        mapView.getProjectedPoint(box.north, box.west, nw, false)
        mapView.getProjectedPoint(box.south, box.east, se, false)
        // Taking min and max keeps left at most right and top at most bottom, whatever order the
        // projected corners come in.
        screenBox.set(minOf(nw.x, se.x), minOf(nw.y, se.y), maxOf(nw.x, se.x), maxOf(nw.y, se.y))
    }

    /**
     * The order top-left, top-right, bottom-right, bottom-left fixes the corner numbers in
     * handleTouch as list index plus one.
     */
    private fun corners() = listOf(
        screenBox.left to screenBox.top, screenBox.right to screenBox.top,
        screenBox.right to screenBox.bottom, screenBox.left to screenBox.bottom
    )

    /** Drags a corner handle; true while a handle is held. */
    fun handleTouch(e: MotionEvent, mapView: MapViewController): Boolean {
        val box = bbox ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Projecting again makes the corner positions match the current map view.
                project(mapView, box)
                val slop = handleSize.toFloat()
                // The slop is the full handle size, twice the drawn half-width; indexOfFirst gives
                // -1 when no handle is near, which becomes 0, no drag.
                dragCorner = corners().indexOfFirst { (x, y) -> Math.abs(e.x - x) <= slop && Math.abs(e.y - y) <= slop } + 1
                return dragCorner != 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragCorner == 0) return false
                mapView.screenToMap(e.x, e.y, tmp)
                when (dragCorner) {
                    // Edges follow the finger directly, so dragging past the opposite edge can
                    // leave north below south until release.
                    1 -> { box.north = tmp.latitude; box.west = tmp.longitude }
                    2 -> { box.north = tmp.latitude; box.east = tmp.longitude }
                    3 -> { box.south = tmp.latitude; box.east = tmp.longitude }
                    4 -> { box.south = tmp.latitude; box.west = tmp.longitude }
                }
                mapView.invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val held = dragCorner != 0
                dragCorner = 0
                // Reorders crossed edges, e.g. north 10 and south 20 become north 20 and south 10,
                // and clamps them to valid ranges.
                box.normalize()
                // The release is consumed only when it ends a drag.
                return held
            }
        }
        return false
    }
}
