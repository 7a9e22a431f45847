/*
 * A line overlay with a localized title whose drawing step does nothing, so the canvas is left
 * unchanged.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import res.AppStrings
import drawing.DrawingContainer

class PlaceholderOverlay(ctx: Context) : MapLineOverlay(ctx) {
    override fun getTitle(ctx: Context) = ctx.getString(AppStrings.placeholder_overlay)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarger: DrawingContainer.DrawTarget, matrix: Matrix?) {

    }
}
