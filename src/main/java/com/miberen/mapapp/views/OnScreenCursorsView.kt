/*
 * Draws a translucent disc with four triangular arrows and turns touches into directions. A press
 * records the arrow under the finger and highlights it. A release on that same arrow calls
 * performClick and then the listener once, while a release elsewhere or a cancel only clears the
 * highlight. hitTest serves the touch handling and can also be called from outside with view
 * coordinates.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * A cursor pad: four arrows around a centre. A tap on an arrow reports its direction, e.g. to
 * move the measuring cross-hair step by step.
 */
class OnScreenCursorsView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /**
     * None marks the centre, and also the state with no arrow pressed.
     */
    enum class CursorDirection { Up, Down, Left, Right, None }

    fun interface OnCursorListener {
        fun onCursor(hitDir: CursorDirection)
    }

    private var listener: OnCursorListener? = null
    private var pressed = CursorDirection.None

    /**
     * Default side of 120 dp; resolveSize uses it unless the parent gives an exact size or a
     * smaller limit.
     */
    private val padSize = (resources.displayMetrics.density * 120).toInt()

    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(200, 60, 60, 60) }
    private val pressedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(230, 30, 90, 200) }
    private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(120, 255, 255, 255) }
    private val path = Path()

    fun setListener(l: OnCursorListener?) {
        listener = l
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(padSize, widthMeasureSpec), resolveSize(padSize, heightMeasureSpec))
    }

    /** The direction of the arrow at ([x], [y]); None in the centre. */
    fun hitTest(x: Float, y: Float): CursorDirection {
        val dx = x - width / 2f
        val dy = y - height / 2f
        // The centre dead zone is a square reaching r in each direction. In a 120 × 120 view r =
        // 20: (70, 55) gives dx = 10, dy = −5 and is None, while (100, 50) gives dx = 40, dy = −10
        // and is Right. When |dx| equals |dy| the vertical arrow wins.
        val r = min(width, height) / 6f
        if (abs(dx) < r && abs(dy) < r) return CursorDirection.None
        return if (abs(dx) > abs(dy)) {
            if (dx < 0) CursorDirection.Left else CursorDirection.Right
        } else {
            if (dy < 0) CursorDirection.Up else CursorDirection.Down
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressed = hitTest(event.x, event.y)
                invalidate()
                // Returning false for a press in the centre means the view gets no further events
                // of that gesture, so no release is handled for it.
                return pressed != CursorDirection.None
            }

            MotionEvent.ACTION_UP -> {
                val dir = hitTest(event.x, event.y)
                // Only a release on the arrow that was pressed counts, so sliding off an arrow
                // drops the tap.
                if (dir == pressed && dir != CursorDirection.None) {
                    performClick()
                    listener?.onCursor(dir)
                }
                pressed = CursorDirection.None
                invalidate()
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                pressed = CursorDirection.None
                invalidate()
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val s = min(width, height) / 2f
        canvas.drawCircle(cx, cy, s, backPaint)
        for (dir in arrayOf(CursorDirection.Up, CursorDirection.Down, CursorDirection.Left, CursorDirection.Right)) {
            val (ux, uy) = when (dir) {
                CursorDirection.Up -> 0f to -1f
                CursorDirection.Down -> 0f to 1f
                CursorDirection.Left -> -1f to 0f
                else -> 1f to 0f
            }
            val tipX = cx + ux * s * 0.9f
            val tipY = cy + uy * s * 0.9f
            val baseX = cx + ux * s * 0.45f
            val baseY = cy + uy * s * 0.45f
            val w = s * 0.25f
            path.reset()
            path.moveTo(tipX, tipY)
            // The base corners lie w either side of the base point, across the arrow's direction;
            // for Up (0, −1) they are (baseX + w, baseY) and (baseX − w, baseY).
            path.lineTo(baseX - uy * w, baseY + ux * w)
            path.lineTo(baseX + uy * w, baseY - ux * w)
            path.close()
            canvas.drawPath(path, if (dir == pressed) pressedPaint else arrowPaint)
        }
    }
}
