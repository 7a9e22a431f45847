package com.miberen.mapapp.ui

import android.graphics.Path
import android.graphics.RectF

/** Shapes of map labels and the outline paths they are drawn with. */
object LabelUtils {

    /** Background of a text label. */
    enum class LabelStyle { Rect, RoundedRect, RectWithArrow }

    /** Outline of a short marker label. */
    enum class LabelShape { Circle, RoundedRect }

    /**
     * Outline of [box] with rounded corners [radius]; with [arrow] > 0 a triangle of that height
     * points from the box side facing ([tipX], [tipY]) to that point.
     */
    fun outline(out: Path, box: RectF, radius: Float, arrow: Float, tipX: Float, tipY: Float): Path {
        out.reset()
        out.addRoundRect(box, radius, radius, Path.Direction.CW)
        if (arrow > 0f) {
            val half = arrow.coerceAtMost(box.width() / 2f)
            val baseY = if (tipY >= box.bottom) box.bottom else box.top
            val inset = if (tipY >= box.bottom) -1f else 1f
            out.moveTo(tipX - half, baseY + inset)
            out.lineTo(tipX, tipY)
            out.lineTo(tipX + half, baseY + inset)
            out.close()
        }
        return out
    }
}
