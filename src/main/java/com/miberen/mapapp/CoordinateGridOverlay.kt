/*
 * Draws one of four coordinate grids by forwarding to a delegate overlay chosen from
 * CoordinateType. It keeps the grid step, offset and zone so they survive a change of delegate.
 * Each setter passes its value to the current delegate and then stores it, and createDelegate
 * reapplies every stored value to a new delegate.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import drawing.DrawingContainer
import com.miberen.mapapp.MapLineOverlay as MapOverlay

/**
 * A typeable coordinate grid overlay.
 *
 */
class CoordinateGridOverlay(ctx: Context, private var type: CoordinateType) : DrawingContainer() {

    enum class CoordinateType { LATLON, UTM, MGRS, PROJ4 }

    // the application context
    private val appCtx: Context

    private var delegate: MapOverlay? = null

    /**
     * Float.MIN_VALUE marks this field and gridOffset as unset, as -1 does for zone. Unset values
     * are not pushed to a new delegate, so passing exactly that value counts as unset.
     */
    private var gridStep = Float.MIN_VALUE

    private var gridOffset = Float.MIN_VALUE

    private var zone = -1

    init {
        appCtx = ctx.applicationContext
        // This runs while delegate is still null, but with false the override does not create one;
        // the next line does.
        setOnByDefault(false)
        createDelegate(type)
    }

    /**
     * Create a new delegate based on the given type.
     *
     * @param type the [CoordinateType].
     */
    private fun createDelegate(type: CoordinateType) {
        delegate = when (type) {
            CoordinateType.LATLON -> GraticuleOverlay(appCtx)
            CoordinateType.UTM -> GridOverlayLayer(appCtx)
            CoordinateType.MGRS -> PlaceholderOverlay(appCtx)
            CoordinateType.PROJ4 -> Proj4GridOverlay(appCtx, MapAppSpecificsProvider.getInstance(appCtx).getCoordinateProjection(appCtx), -1)
        }
        if (gridStep != Float.MIN_VALUE) {
            delegate?.setBaseSize(gridStep)
        }
        if (gridOffset != Float.MIN_VALUE) {
            delegate?.setStrokeWidth(gridOffset)
        }
        if (zone != -1) {
            delegate?.setPaintColor(zone)
        }
    }

    override fun getTitle(ctx: Context): String {
        return delegate?.getTitle(ctx) ?: ctx.getString(R.string.coordinate_grid)
    }

    override fun isOn(): Boolean {
        return super.isOn()
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawingContainer.DrawTarget, matrix: Matrix?) {
        delegate?.draw(c, mapView, drawTarget, matrix)
    }

    override fun setOnByDefault(z: Boolean) {
        super.setOnByDefault(z)
        // A delegate is only created when switching on with none present; an existing delegate is
        // kept.
        if (z && delegate == null) {
            createDelegate(type)
        }
    }

    /**
     * Set the type of coordinate grid. The delegate is recreated at once, so the grid drawn after
     * setEnabled(true) has the new type.
     *
     * @param type the [CoordinateType].
     */
    @Synchronized
    fun setType(type: CoordinateType) {
        // The same type with a delegate already present is a no-op, which keeps the current
        // delegate and its settings.
        if (delegate != null && this.type == type) return

        this.type = type
        createDelegate(type)
    }

    fun setGridStep(step: Float) {
        delegate?.setBaseSize(step)
        this.gridStep = step
    }

    fun setZone(zone: Int) {
        delegate?.setPaintColor(zone)
        this.zone = zone
    }

    fun setGridOffset(offset: Float) {
        delegate?.setStrokeWidth(offset)
        this.gridOffset = offset
    }
}
