/*
 * Holds a target fix and name and the own fix; each draw projects the target, draws the dashed
 * line only when the own fix is known, then the target symbol and the label. The distance in the
 * label comes from Location.distanceTo between the two fixes, formatted with units.
 */
package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.util.UnitFormatter
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.R
import drawing.DrawingContainer
import geo.ScreenPoint

/**
 * The go-to target: its symbol and name, and a dashed line from the own position to it, labelled
 * with the remaining distance when [showDistance] is set.
 */
class GotoOverlay(ctx: Context, private val symbol: MapIconProvider.SymbolType, color: Int, lineWidth: Float, private val showDistance: Boolean) :
    DrawingContainer() {

    private val appContext = ctx.applicationContext
    private val icons = MapIconProvider(ctx)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = color
        strokeWidth = lineWidth
        // Dashes are three line widths long with gaps of two, so the pattern scales with the line.
        pathEffect = DashPathEffect(floatArrayOf(lineWidth * 3, lineWidth * 2), 0f)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = 14f * ctx.resources.displayMetrics.scaledDensity
        isFakeBoldText = true
    }
    private val from = ScreenPoint()
    private val to = ScreenPoint()
    private var target: Location? = null
    private var targetName: String? = null
    private var location: Location? = null

    fun setGotoTarget(loc: Location, name: String) {
        target = loc
        targetName = name
    }

    fun updateLocation(loc: Location) {
        location = loc
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.gotoTarget)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val t = target ?: return
        mapView.projectLocation(t, to)
        // The label starts from the name, or empty when none is set.
        var label = targetName.orEmpty()
        location?.let { loc ->
            mapView.projectLocation(loc, from)
            c.drawLine(from.x, from.y, to.x, to.y, line)
            if (showDistance) label += " " + UnitFormatter.formatDistance(loc.distanceTo(t), null).formatWithUnit(appContext)
        }
        // Drawn after the line so the symbol lies on top of it.
        icons.getSymbolEntry(symbol).draw(c, to)
        // Trimming drops the leading space left when the name is empty but a distance was added; a
        // blank label is skipped.
        if (label.isNotBlank()) c.drawText(label.trim(), to.x + 12f, to.y - 12f, text)
    }
}
