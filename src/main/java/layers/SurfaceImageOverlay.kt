/*
 * Draws one bitmap stretched over a geographic box. setImage stores the bitmap and copies the
 * bounds. Each draw projects the box's north-west and south-east corners to screen points and
 * scales the whole bitmap into the rectangle between them.
 */
package layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import geo.BoundingBox
import geo.ScreenPoint

/** An image laid on the map surface, stretched over its geographic box; [cleanup] frees it. */
class SurfaceImageOverlay(@Suppress("UNUSED_PARAMETER") ctx: Context) : DrawingContainer() {

    /**
     * An alpha of 200 out of 255 lets the map show through the image, and bitmap filtering smooths
     * the stretching.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 200 }
    private val nw = ScreenPoint()
    private val se = ScreenPoint()
    private val dst = RectF()
    private var image: Bitmap? = null
    private val box = BoundingBox()

    fun setImage(bitmap: Bitmap, bounds: BoundingBox) {
        // Only a different old bitmap is recycled, so passing the same bitmap again does not
        // recycle the one being stored.
        image?.takeIf { it !== bitmap }?.recycle()
        image = bitmap
        box.set(bounds)
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val bm = image?.takeIf { !it.isRecycled } ?: return
        mapView.getProjectedPoint(box.north, box.west, nw, false)
        mapView.getProjectedPoint(box.south, box.east, se, false)
        dst.set(nw.x, nw.y, se.x, se.y)
        c.drawBitmap(bm, null, dst, paint)
    }

    override fun cleanup() {
        image?.recycle()
        image = null
        super.cleanup()
    }
}
