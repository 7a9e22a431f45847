package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.R
import drawing.DrawingContainer
import geo.GeoPoint
import geo.ScreenPoint

/** Marks one point of the map (a tapped place or a shown location) with a flag symbol. */
class LabelOverlay(ctx: Context) : DrawingContainer() {

    private val icons = MapIconProvider(ctx)
    private val pt = ScreenPoint()
    private var point: GeoPoint? = null
    private var iconSize = 1f

    /** The symbol's scale, 1 for its natural size. */
    fun setIconSize(scale: Float) {
        iconSize = scale
    }

    /** Moves the mark to [p]; null removes it. */
    fun setPoint(p: GeoPoint?) {
        point = p?.let { GeoPoint(it) }
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.map_location)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val p = point ?: return
        mapView.projectPoint(p, pt)
        icons.drawIcon(c, MapIconProvider.SymbolType.Flag.id, pt.x, pt.y, iconSize, false)
    }
}
