package drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.MotionEvent
import com.miberen.mapapp.MapViewController

/**
 * The base of everything the map view draws over its tiles. The view calls [draw] for each enabled
 * overlay in stacking order and offers touches to them from the top down.
 */
abstract class DrawingContainer {

    /** Where a frame goes: the screen, or a bitmap (sharing or printing the map). */
    enum class DrawTarget { SCREEN, BITMAP }

    private var enabled = true

    open fun isEnabled(): Boolean = enabled

    open fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    open fun isOn(): Boolean = isEnabled()

    open fun setOnByDefault(z: Boolean) = setEnabled(z)

    /** Draws the overlay; [matrix] is the view's rotation and scale about its centre (null for none). */
    open fun draw(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        if (isOn()) drawOverlay(c, mapView, drawTarget, matrix)
    }

    open fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {}

    open fun getTitle(ctx: Context): String = javaClass.simpleName

    /** A name the overlay gives itself; null lets overlay lists use the title of its type. */
    open fun getName(ctx: Context): String? = null

    open fun getDescription(ctx: Context): String? = null

    /** A touch offered before the map pans; true consumes it. */
    open fun onTouchEvent(event: MotionEvent, mapView: MapViewController): Boolean = false

    open fun onSingleTap(e: MotionEvent, mapView: MapViewController): Boolean = false

    open fun saveState(bundle: Bundle, key: String) {}

    open fun restoreState(context: Context, bundle: Bundle, key: String) {}

    fun saveInstanceState(bundle: Bundle, key: String) = saveState(bundle, key)

    fun restoreInstanceState(context: Context, bundle: Bundle, key: String) = restoreState(context, bundle, key)

    /** The bundle key of the saved value [name] of the overlay saved under [key]. */
    fun keyFor(key: String, name: String) = "$key.$name"

    private var drawOrder = 0

    /** Overlays of a higher order are drawn above those of a lower one. */
    fun getDrawOrder() = drawOrder

    fun setDrawOrder(order: Int) {
        drawOrder = order
    }

    /** Called when the overlay is taken off the map view. */
    open fun detach() {}

    /** Releases what the overlay holds; it is not drawn afterwards. */
    open fun cleanup() {
        setEnabled(false)
        detach()
    }
}
