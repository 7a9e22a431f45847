/*
 * Keeps two reusable paints and draws each marker as a filled circle with a white stroked ring of
 * the same radius; only the fill colour and the radius change with selection.
 */
package drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Draws the round point markers of an editable line: a white-ringed dot, larger and orange when selected. */
class MarkerRenderer(ctx: Context) {

    private val density = ctx.resources.displayMetrics.density
    private val radius = 6f * density

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = Color.WHITE
    }

    fun draw(c: Canvas, x: Float, y: Float, selected: Boolean) {
        // 6 dp normally and 9 dp when selected, i.e. 12 px or 18 px at density 2.
        val r = if (selected) radius * 1.5f else radius
        fill.color = if (selected) SELECTED_COLOR else NORMAL_COLOR
        c.drawCircle(x, y, r, fill)
        c.drawCircle(x, y, r, ring)
    }

    private companion object {
        val NORMAL_COLOR = Color.parseColor("#ff3f51b5")
        val SELECTED_COLOR = Color.parseColor("#ffff9800")
    }
}
