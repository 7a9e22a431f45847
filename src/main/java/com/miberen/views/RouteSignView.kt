/*
 * Turns a route instruction into a drawing. setTurnInstruction keeps only the instruction's type
 * and turn angle and asks for a redraw. onDraw fits a rounded blue square into the padded area and
 * draws the symbol for that type in white. Angles are measured clockwise from straight up,
 * matching the sin and cos pairs with y growing downwards, and drawHead adds a filled head at a
 * line's end. The single Path is reset by each drawing step, so drawHead must run after the line
 * path has been drawn.
 */
package com.miberen.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.routing.model.RouteInstruction
import app.routing.model.RouteInstruction.InstructionType
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A road-sign like square showing the turn of a [RouteInstruction]: an arrow bent by the turn angle,
 * a U for u-turns, a ring with an exit arrow for roundabouts, a dot for the destination.
 */
class RouteSignView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var type: InstructionType = InstructionType.Undefined
    private var exitAngle = 0.0

    private val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x1e, 0x6f, 0xd9) }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()
    private val rect = RectF()

    fun setTurnInstruction(instruction: RouteInstruction?) {
        // No instruction, or one without a type, gives Undefined, which draws nothing at all; a
        // missing turn angle counts as straight on.
        type = instruction?.type ?: InstructionType.Undefined
        exitAngle = instruction?.turnAngle ?: 0.0
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The square's side is the smaller padded dimension, centred in the other; e.g. 100 × 80
        // without padding gives side 80 at left 10, top 0.
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0f || type == InstructionType.Undefined) return
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        rect.set(left, top, left + size, top + size)
        canvas.drawRoundRect(rect, size / 8f, size / 8f, background)
        stroke.strokeWidth = size / 10f
        val cx = rect.centerX()
        // The symbol's reach from the centre is 0.35 of the side.
        val unit = size / 2f * 0.7f
        when (type) {
            InstructionType.Finish -> {
                canvas.drawCircle(cx, rect.centerY(), unit / 2f, fill)
            }
            InstructionType.OffRoute -> {
                canvas.drawLine(cx - unit / 2, rect.centerY() - unit / 2, cx + unit / 2, rect.centerY() + unit / 2, stroke)
                canvas.drawLine(cx + unit / 2, rect.centerY() - unit / 2, cx - unit / 2, rect.centerY() + unit / 2, stroke)
            }
            InstructionType.UTurn, InstructionType.UTurnRight -> {
                // UTurn bends to the left (−1) and UTurnRight to the right; the head at angle π
                // points down.
                val dir = if (type == InstructionType.UTurn) -1f else 1f
                val bottom = rect.bottom - size * 0.15f
                val bend = rect.top + size * 0.35f
                val x2 = cx + dir * unit * 0.8f
                path.reset()
                path.moveTo(cx, bottom)
                path.lineTo(cx, bend)
                path.cubicTo(cx, bend - unit * 0.6f, x2, bend - unit * 0.6f, x2, bend)
                path.lineTo(x2, rect.centerY() + unit * 0.2f)
                canvas.drawPath(path, stroke)
                drawHead(canvas, x2, rect.centerY() + unit * 0.4f, Math.PI, size)
            }
            // Both roundabout kinds are drawn the same way: an entry line from below up to the
            // ring, then the exit spoke.
            InstructionType.UseRoundabout, InstructionType.UseRoundaboutLeft -> {
                val cy = rect.centerY()
                val r = unit * 0.45f
                canvas.drawCircle(cx, cy, r, stroke)
                canvas.drawLine(cx, rect.bottom - size * 0.12f, cx, cy + r, stroke)
                // The exit leaves the ring in the direction of the turn angle, 0 meaning straight on.
                val a = Math.toRadians(if (exitAngle != 0.0) exitAngle else 0.0)
                // The spoke runs from the ring's edge out to unit from the centre; at 90° it
                // starts at (cx + r, cy) and ends at (cx + unit, cy), leaving to the right.
                val sx = cx + (r * sin(a)).toFloat()
                val sy = cy - (r * cos(a)).toFloat()
                val ex = cx + (unit * sin(a)).toFloat()
                val ey = cy - (unit * cos(a)).toFloat()
                canvas.drawLine(sx, sy, ex, ey, stroke)
                drawHead(canvas, ex, ey, a, size)
            }
            else -> {
                // A stem up to mid, then a line bent by the type's angle; TurnRight (90°) ends at
                // (cx + unit, mid).
                val angle = Math.toRadians(turnDegrees(type))
                val mid = rect.centerY() + unit * 0.2f
                val ex = cx + (unit * sin(angle)).toFloat()
                val ey = mid - (unit * cos(angle)).toFloat()
                path.reset()
                path.moveTo(cx, rect.bottom - size * 0.12f)
                path.lineTo(cx, mid)
                path.lineTo(ex, ey)
                canvas.drawPath(path, stroke)
                drawHead(canvas, ex, ey, angle, size)
            }
        }
    }

    /** Draws a filled arrow head at ([x], [y]) pointing along [angle] (radians clockwise from up). */
    private fun drawHead(canvas: Canvas, x: Float, y: Float, angle: Double, size: Float) {
        val len = size * 0.18f
        path.reset()
        // The tip lies 0.6 of len ahead along angle, and the two back corners lie len away at
        // angle ± 2.4 rad, forming a triangle whose point reaches past the line end.
        path.moveTo(x + (len * sin(angle)).toFloat() * 0.6f, y - (len * cos(angle)).toFloat() * 0.6f)
        path.lineTo(x + (len * sin(angle + 2.4)).toFloat(), y - (len * cos(angle + 2.4)).toFloat())
        path.lineTo(x + (len * sin(angle - 2.4)).toFloat(), y - (len * cos(angle - 2.4)).toFloat())
        path.close()
        canvas.drawPath(path, fill)
    }

    /**
     * Left turns are negative and right turns positive. Keep turns bend only 25°, and any other
     * type points straight up.
     */
    private fun turnDegrees(t: InstructionType): Double = when (t) {
        InstructionType.TurnSlightLeft -> -45.0
        InstructionType.TurnLeft -> -90.0
        InstructionType.TurnSharpLeft -> -135.0
        InstructionType.TurnSlightRight -> 45.0
        InstructionType.TurnRight -> 90.0
        InstructionType.TurnSharpRight -> 135.0
        InstructionType.KeepLeft -> -25.0
        InstructionType.KeepRight -> 25.0
        else -> 0.0
    }
}
