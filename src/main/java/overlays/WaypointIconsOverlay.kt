package overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.routes.WaypointDatabase
import app.util.ErrorLogger
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import geo.BoundingBox
import geo.ScreenPoint
import model.Waypoint

/**
 * The pinned waypoints, always shown on the ground layer as small symbols with their names. They
 * are read from the waypoint database when the overlay is made and on [reload].
 */
class WaypointIconsOverlay(ctx: Context, textSize: Float) : DrawingContainer() {

    private val appContext = ctx.applicationContext
    private val icons = MapIconProvider(ctx)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; this.textSize = textSize; textAlign = Paint.Align.CENTER }
    private val halo = Paint(text).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = textSize / 5f }
    private val view = BoundingBox()
    private val pt = ScreenPoint()
    @Volatile
    private var waypoints: List<Waypoint> = emptyList()

    init {
        reload()
    }

    /** Reads the pinned, not hidden waypoints again in the background. */
    fun reload() {
        Thread {
            try {
                waypoints = WaypointDatabase.getInstance(appContext).queryWaypoints("pinned=? AND hidden=?", arrayOf("1", "0"))
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }.start()
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(view)
        for (wp in waypoints) {
            val p = wp.getGeoPoint()
            if (!view.contains(p)) continue
            mapView.projectPoint(p, pt)
            icons.drawIcon(c, wp.getIcon(), pt.x, pt.y, 0.7f, false)
            val y = pt.y + text.textSize * 1.6f
            c.drawText(wp.getName(), pt.x, y, halo)
            c.drawText(wp.getName(), pt.x, y, text)
        }
    }
}
