/*
 * onCreateActionMode turns a screen rectangle into a geographic box on the box overlay. Done reads
 * that box back after any dragging and projects it to screen pixels again. It passes the box and
 * the pixel rectangle to the cache screen. onDestroyActionMode removes the overlay and clears the
 * gesture handler's reference. The pixel rectangle sent as trimBBoxState has the same form as
 * initialBounds.
 */
package app.measure

import android.content.Intent
import android.graphics.RectF
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import cachemap.CacheMapType
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.R
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint
import layers.BBoxOverlay

/**
 * Choosing an area to cache: a frame (overlay 15) whose corners are dragged; Done opens the cache screen for the
 * framed box. [initialBounds] is the frame on screen when coming back from that screen, else a frame inset from
 * the view's edges is shown.
 */
class TrimActionCallback(private val activity: MapActivity, private val initialBounds: RectF?) : ActionMode.Callback {

    private val mapView get() = activity.mapView

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Without an overlay manager, returning false keeps the mode from starting.
        val om = activity.getOverlayManager(-1) ?: return false
        mode.setTitle(R.string.trim_title)
        menu.add(Menu.NONE, ITEM_DONE, Menu.NONE, R.string.trim_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val w = mapView.width.toFloat()
        val h = mapView.height.toFloat()
        // The default frame keeps the middle 70% of the view. On a 1000×2000 view it spans x
        // 150–850 and y 300–1700.
        val r = initialBounds ?: RectF(w * 0.15f, h * 0.15f, w * 0.85f, h * 0.85f)
        val nw = mapView.screenToMap(r.left, r.top, GeoPoint())
        val se = mapView.screenToMap(r.right, r.bottom, GeoPoint())
        (om.getOrCreateOverlay(15) as BBoxOverlay).setBBox(BoundingBox(nw.latitude, se.longitude, se.latitude, nw.longitude))
        mapView.redraw()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != ITEM_DONE) return false
        val box = activity.getOverlayManager(-1)?.getBboxOverlay()?.bbox ?: return true
        // The box corners are projected at the current zoom and position, so the rectangle sent
        // along is where the frame now sits on screen.
        val nw = mapView.projectPoint(GeoPoint(box.north, box.west), ScreenPoint())
        val se = mapView.projectPoint(GeoPoint(box.south, box.east), ScreenPoint())
        val intent = Intent(activity, CacheMapSpecifyZoomActivity::class.java).apply {
            putExtra("cacheMapType", CacheMapType.BBox.ordinal)
            putExtra("bboxString", box.toString())
            // Layer ids are added only when that layer exists, so otherwise the key is missing
            // from the intent.
            mapView.tiledMapLayer?.let { putExtra("tcId", it.timestamp) }
            mapView.tiledOverlay?.let { putExtra("overlayId", it.timestamp) }
            putExtra("zoomStart", mapView.zoomLevel)
            putExtra("baseScale", mapView.baseScale)
            putExtra("trimBBoxState", RectF(nw.x, nw.y, se.x, se.y))
        }
        // Finishing the mode first runs onDestroyActionMode, which removes the frame before the
        // cache screen opens.
        mode.finish()
        activity.startActivity(intent)
        return true
    }

    /**
     * This also runs when the mode is dismissed without Done, so the frame and the handler's
     * reference never outlive the mode.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        activity.getOverlayManager(-1)?.removeOverlay(15)
        activity.gestureHandler?.trimActionMode = null
        mapView.redraw()
    }

    private companion object {
        const val ITEM_DONE = 1
    }
}
