/*
 * Dragging works in three stages that share the fields below: onInterceptTouchEvent takes a
 * snapshot of the touched row and claims the gesture, onTouchEvent moves that snapshot, scrolls
 * the list and reports the result on release, and dispatchDraw paints the snapshot over the rows.
 * A non-null dragImage marks a drag in progress. endDrag clears it on release or cancel, and the
 * stored start position is read before that reset.
 */
package com.miberen.mapapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ListView

/**
 * A list whose rows are dragged by their left edge: the row follows the finger as an image and, on release,
 * [DropListener.drop] gets its old and new position; a row let go more than half the width to the right goes to
 * [RemoveListener.remove] instead. The list scrolls while the finger is near its top or bottom.
 */
class TouchInterceptor @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : ListView(ctx, attrs) {

    fun interface DropListener {
        fun drop(from: Int, to: Int)
    }

    fun interface RemoveListener {
        fun remove(which: Int)
    }

    private var dropListener: DropListener? = null
    private var removeListener: RemoveListener? = null

    private val density = resources.displayMetrics.density
    private val grabWidth = 48 * density
    private val dragPaint = Paint().apply { alpha = 180 }
    /**
     * Non-null only during a drag. onTouchEvent and dispatchDraw check it to decide whether a drag
     * is active.
     */
    private var dragImage: Bitmap? = null
    private var dragFrom = INVALID_POSITION
    private var grabOffsetY = 0f
    private var startX = 0f
    private var touchX = 0f
    private var touchY = 0f

    fun setDropListener(l: DropListener?) {
        dropListener = l
    }

    fun setRemoveListener(l: RemoveListener?) {
        removeListener = l
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A drag starts only on a down event inside the left grab strip, and only when at least
        // one listener would receive its result.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x < grabWidth && (dropListener != null || removeListener != null)) {
            val pos = pointToPosition(ev.x.toInt(), ev.y.toInt())
            val row = if (pos == INVALID_POSITION) null else getChildAt(pos - firstVisiblePosition)
            if (row != null && row.width > 0 && row.height > 0) {
                // The row is drawn into its own bitmap, so its image can follow the finger while
                // the real row stays in the list.
                dragImage = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888).also { row.draw(Canvas(it)) }
                dragFrom = pos
                grabOffsetY = ev.y - row.top
                startX = ev.x
                touchX = ev.x
                touchY = ev.y
                invalidate()
                // Returning true takes the gesture away from the list, so the following events
                // arrive at onTouchEvent.
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (dragImage == null) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                touchX = ev.x
                touchY = ev.y
                // The list scrolls while the finger is in the top or bottom sixth, faster the
                // deeper it goes. With height 600, edge is 100; at density 2, step is 32, so
                // touchY 50 scrolls by -16 px. coerceAtLeast keeps the scroll at one pixel or
                // more.
                val edge = height / 6f
                val step = 16 * density
                when {
                    touchY < edge -> scrollListBy(-(step * (edge - touchY) / edge).toInt().coerceAtLeast(1))
                    touchY > height - edge -> scrollListBy((step * (touchY - height + edge) / edge).toInt().coerceAtLeast(1))
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                touchX = ev.x
                touchY = ev.y
                // endDrag resets dragFrom, so the position is copied first.
                val from = dragFrom
                endDrag()
                // A release more than half the width to the right of the grab point counts as a
                // removal, not a move.
                if (touchX - startX > width / 2f) {
                    removeListener?.remove(from)
                } else {
                    dropListener?.drop(from, dropPosition())
                }
            }
            MotionEvent.ACTION_CANCEL -> endDrag()
        }
        return true
    }

    /** The row under the finger; above or below the rows, the first or last visible one. */
    private fun dropPosition(): Int {
        // The test uses the horizontal centre, so a finger moved sideways off the rows still finds
        // the row at its height.
        val pos = pointToPosition(width / 2, touchY.toInt())
        if (pos != INVALID_POSITION) return pos
        val first = getChildAt(0)
        return if (first == null || touchY < first.top) firstVisiblePosition else lastVisiblePosition
    }

    private fun endDrag() {
        // The bitmap is recycled to free its memory and then set to null, so dispatchDraw never
        // draws a recycled bitmap.
        dragImage?.recycle()
        dragImage = null
        dragFrom = INVALID_POSITION
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The snapshot is drawn after the children, so it sits on top of them. Its x is clamped at
        // 0, so it moves only to the right of its start, and grabOffsetY keeps the finger at the
        // same spot within the row.
        dragImage?.let { canvas.drawBitmap(it, (touchX - startX).coerceAtLeast(0f), touchY - grabOffsetY, dragPaint) }
    }
}
