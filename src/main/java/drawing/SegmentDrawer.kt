/*
 * Holds the point lists of a track's segments, loaded from the database by setTrack. Each draw
 * projects them to screen with reused points and a bounding box, skipping line pieces that have
 * both ends off screen.
 */
package drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import app.routes.AppDatabase
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewController
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint
import model.TrackInfo

/**
 * Draws the closed (paused) segments of a recorded track, each as a line with its start and end
 * symbols.
 */
class SegmentDrawer(ctx: Context, startType: MapIconProvider.SymbolType, endType: MapIconProvider.SymbolType, color: Int, strokeWidth: Float) {

    private val appContext = ctx.applicationContext ?: ctx
    private val icons = MapIconProvider(appContext)
    private val startIcon = icons.getSymbolEntry(startType)
    private val endIcon = icons.getSymbolEntry(endType)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = color
        this.strokeWidth = strokeWidth
        strokeCap = Paint.Cap.ROUND
    }
    private val bounds = BoundingBox()
    private val a = ScreenPoint()
    private val b = ScreenPoint()

    @Volatile
    private var segments: List<List<GeoPoint>> = emptyList()

    /** Reads the segments of [track] from the track database; drawn in [color]. */
    fun setTrack(track: TrackInfo, color: Int) {
        paint.color = color
        segments = AppDatabase.getInstance(appContext).getSegmentPoints(track.id).filter { it.isNotEmpty() }
    }

    fun draw(canvas: Canvas, mapView: MapViewController, drawTarget: DrawingContainer.DrawTarget, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(bounds)
        for (segment in segments) {
            mapView.projectPoint(segment[0], a)
            for (i in 1 until segment.size) {
                mapView.projectPoint(segment[i], b)
                // A piece is drawn when either end lies in the visible box; a piece crossing the
                // view with both ends outside is skipped.
                if (bounds.contains(segment[i - 1]) || bounds.contains(segment[i])) canvas.drawLine(a.x, a.y, b.x, b.y, paint)
                // Carries the end projection over as the next start, so each point is projected
                // once per piece.
                a.set(b.x, b.y)
            }
            // The start and end symbols are drawn after the line so they sit on top of it.
            if (bounds.contains(segment.first())) startIcon.draw(canvas, mapView.projectPoint(segment.first(), a))
            if (bounds.contains(segment.last())) endIcon.draw(canvas, mapView.projectPoint(segment.last(), b))
        }
    }
}
