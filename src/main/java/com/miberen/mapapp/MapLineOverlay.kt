/*
 * Holds the shared sizes, colours and paints that map line overlays draw with, and draws single
 * segments between screen coordinates. Line widths derive from a base size, and assigning baseSize
 * recomputes them through setBaseSize. Three paints share stroke settings: solid, dim, and dashed.
 * getPaint picks one by index, and drawSegment renders the segment with it.
 */
package com.miberen.mapapp

import geo.BoundingBox
import geo.ScreenPoint
import drawing.DrawingContainer
import res.DimenRes
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.ContextCompat

/**
 * Base class for drawing lines on the map.
 */
abstract class MapLineOverlay protected constructor(ctx: Context) : DrawingContainer() {
    private val appContext = ctx.applicationContext
    val lineStore = BoundingBox()

    private var baseSizeValue = ctx.resources.getDimension(DimenRes.lineBaseSize)

    var baseSize: Float
        get() = baseSizeValue
        /**
         * The JVM name is changed so that the property setter does not clash with the open
         * setBaseSize(Float) function.
         */
        @JvmName("assignBaseSize") set(value) = setBaseSize(value)

    /** Line widths follow the base size. */
    open fun setBaseSize(size: Float) {
        // For example, a base size of 2 gives a wide width of 10 and a narrow width of 5.
        baseSizeValue = size
        wideWidth = size * 5
        narrowWidth = size * 2.5f
    }

    var narrowWidth: Float = baseSize * 2.5f
    var wideWidth: Float = baseSize * 5
    val markerSize = ctx.resources.getDimension(AppDimens.markerSize)

    /** Label layout of grid overlays: widest label, least distance between labels, distance from the line. */
    var labelMaxWidth = Float.MAX_VALUE
    var labelSpacing = 0f
    /**
     * Labels sit one marker size away from the line unless a subclass changes it.
     */
    var labelOffset = markerSize

    val colorBase = ContextCompat.getColor(ctx, AppColors.base)
    val colorSecondary = ContextCompat.getColor(ctx, AppColors.secondary)
    val colorTertiary = ContextCompat.getColor(ctx, AppColors.tertiary)
    val colorAccent = ContextCompat.getColor(ctx, AppColors.accent)
    val colorMain = ContextCompat.getColor(ctx, AppColors.main)
    val colorDim = ContextCompat.getColor(ctx, AppColors.dim)
    val colorAlt = ContextCompat.getColor(ctx, AppColors.alt)
    val colorAlt2 = ContextCompat.getColor(ctx, AppColors.alt2)

    private val solidPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = colorMain
        strokeWidth = ctx.resources.getDimension(DimenRes.lineStrokeWidth)
        isAntiAlias = true
    }

    /**
     * Copies the solid paint's style, width and anti-aliasing, and differs only in colour.
     */
    private val dimPaint = Paint(solidPaint).apply {
        color = colorDim
    }

    private val dashedPaint = Paint(dimPaint).apply {
        val strokeWidth = ctx.resources.getDimension(DimenRes.lineStrokeWidth)
        // Dash and gap lengths both equal the stroke width.
        pathEffect = DashPathEffect(floatArrayOf(strokeWidth, strokeWidth), 0f)
    }

    val startPoint = ScreenPoint()
    val endPoint = ScreenPoint()

    private val path = Path()

    /**
     * Index 0 is solid and 1 is dim; every other index, including negative ones, gets the dashed
     * paint.
     */
    protected fun getPaint(index: Int): Paint {
        return when (index) {
            0 -> solidPaint
            1 -> dimPaint
            else -> dashedPaint
        }
    }

    open fun setPaintColor(color: Int) {
        solidPaint.color = color
        dimPaint.color = color
        // Alpha is set after the colour because setting a colour also replaces the alpha. 204 of
        // 255 leaves the dim and dashed lines at about 80% opacity.
        dimPaint.alpha = 204
        dashedPaint.color = color
        dashedPaint.alpha = 204
    }

    open fun setStrokeWidth(w: Float) {
        solidPaint.strokeWidth = w
        dimPaint.strokeWidth = w
        dashedPaint.strokeWidth = w
        // The dash effect is rebuilt so the dash lengths keep matching the new width.
        dashedPaint.pathEffect = DashPathEffect(floatArrayOf(w, w), 0f)
    }

    fun drawSegment(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, paintIndex: Int) {
        val p = getPaint(paintIndex)
        // Index 2 draws the dashed paint with drawLine. Indices 3 and above draw the same dashed
        // paint through the reused path, which is reset on each call.
        if (paintIndex < 3) {
            canvas.drawLine(x1, y1, x2, y2, p)
        } else {
            path.reset()
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
            canvas.drawPath(path, p)
        }
    }

    fun drawSegmentBetween(canvas: Canvas, start: ScreenPoint, end: ScreenPoint, paintIndex: Int) {
        drawSegment(canvas, start.x, start.y, end.x, end.y, paintIndex)
    }

}
