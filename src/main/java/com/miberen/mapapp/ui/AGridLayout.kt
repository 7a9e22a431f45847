/*
 * Lays out children on a fixed grid. The content area (size minus padding) is split into cols ×
 * rows equal cells by integer division. Each child is measured to exactly its cell size less its
 * margins, then placed at its cell's top-left corner plus its left and top margins. Only this
 * grid's own LayoutParams carry a cell. Children added with any other params get new ones for cell
 * 0,0.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A grid of [cols] × [rows] equal cells; each child takes the cell of its [LayoutParams] (minus its
 * margins).
 */
class AGridLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : ViewGroup(ctx, attrs) {

    /**
     * Both must stay above zero, since cellWidth and cellHeight divide by them.
     */
    var cols = 1
    var rows = 1

    class LayoutParams(val col: Int, val row: Int) : MarginLayoutParams(MATCH_PARENT, MATCH_PARENT)

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is LayoutParams

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = LayoutParams(0, 0)

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams = LayoutParams(0, 0)

    /**
     * Integer division drops the remainder. For example, 100 px wide with no padding and 3 cols
     * gives 33 px cells and leaves 1 px unused at the right.
     */
    private fun cellWidth(w: Int) = (w - paddingLeft - paddingRight) / cols

    private fun cellHeight(h: Int) = (h - paddingTop - paddingBottom) / rows

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as LayoutParams
            // Clamped at 0 so that wide margins can never produce a negative exact spec.
            val cw = Math.max(0, cellWidth(w) - lp.leftMargin - lp.rightMargin)
            val ch = Math.max(0, cellHeight(h) - lp.topMargin - lp.bottomMargin)
            child.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY))
        }
        // Takes the spec sizes whatever their mode, so the grid claims all the space its parent
        // offers.
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Cell size is recomputed from the laid-out bounds. Children keep their measured size, so
        // if the bounds differ from the measure pass a child may not fill its cell.
        val cw = cellWidth(r - l)
        val ch = cellHeight(b - t)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as LayoutParams
            val left = paddingLeft + lp.col * cw + lp.leftMargin
            val top = paddingTop + lp.row * ch + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    /** Puts the column and row of [view] into [out]; false when it is not a child of this grid. */
    fun getViewPosition(view: View, out: IntArray): Boolean {
        if (view.parent !== this) return false
        val lp = view.layoutParams as? LayoutParams ?: return false
        out[0] = lp.col
        out[1] = lp.row
        return true
    }

    /** The child in the cell at [col], [row], or null. */
    fun getView(col: Int, row: Int): View? {
        for (i in 0 until childCount) {
            // Children with foreign params are skipped. If two children share a cell, the first in
            // child order is returned.
            val lp = getChildAt(i).layoutParams as? LayoutParams ?: continue
            if (lp.col == col && lp.row == row) return getChildAt(i)
        }
        return null
    }
}
