/*
 * Mode, mask colour, bounds, levels and label are set from outside and take effect on the next
 * draw. Each draw projects the north-west and south-east corners into a screen rectangle. MASK
 * fills the four bands around that rectangle and stops; FRAME strokes the rectangle, dashed or
 * solid by zoom, and stacks the label lines above its top-left corner.
 */
package overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import geo.BoundingBox
import geo.ScreenPoint

/**
 * Marks an area on the map: as a frame with an optional label, or ([Mode.MASK]) by darkening
 * everything around it with [maskColor]. With [FrameLevels] set, the label names them and the
 * frame is dashed at zoom levels outside them.
 */
class FrameOverlay(ctx: Context, private var bounds: BoundingBox? = null) : DrawingContainer() {

    enum class Mode { FRAME, MASK }

    var mode = Mode.FRAME

    /**
     * Paint colour used only in MASK mode.
     */
    var maskColor = 0x66000000

    private var levels: FrameLevels? = null
    private var label: String? = null
    private val density = ctx.resources.displayMetrics.density
    private val sp = ScreenPoint()
    private val rect = RectF()

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFE53935.toInt()
        strokeWidth = 2f * density
    }
    private val dashed = android.graphics.DashPathEffect(floatArrayOf(6f * density, 4f * density), 0f)
    private val maskPaint = Paint().apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE53935.toInt()
        textSize = 14f * density
    }

    fun setBounds(bbox: BoundingBox?) {
        bounds = bbox
    }

    fun setLevels(levels: FrameLevels?) {
        this.levels = levels
    }

    fun setLabel(label: String?) {
        this.label = label
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val bb = bounds ?: return
        // The north-west corner sets left and top; the south-east corner below sets right and
        // bottom.
        mapView.getProjectedPoint(bb.north, bb.west, sp, false)
        rect.left = sp.x
        rect.top = sp.y
        mapView.getProjectedPoint(bb.south, bb.east, sp, false)
        rect.right = sp.x
        rect.bottom = sp.y

        if (mode == Mode.MASK) {
            maskPaint.color = maskColor
            val w = c.width.toFloat()
            val h = c.height.toFloat()
            // Bands above and below span the full width and the side bands fill only between top
            // and bottom, so none overlap and the area inside stays clear.
            c.drawRect(0f, 0f, w, rect.top, maskPaint)
            c.drawRect(0f, rect.bottom, w, h, maskPaint)
            c.drawRect(0f, rect.top, rect.left, rect.bottom, maskPaint)
            c.drawRect(rect.right, rect.top, w, rect.bottom, maskPaint)
            return
        }

        val lv = levels
        // Set on every draw because the paint is reused. The range is inclusive: with levels
        // 10..14, zoom 14 is solid and 15 is dashed.
        framePaint.pathEffect = if (lv != null && mapView.zoomLevel !in lv.minZoom..lv.maxZoom) dashed else null
        c.drawRect(rect, framePaint)
        label?.lines()?.forEachIndexed { i, line ->
            c.drawText(line, rect.left + 4f * density, rect.top - 4f * density - (label!!.lines().size - 1 - i) * textPaint.textSize, textPaint)
        }
    }
}
