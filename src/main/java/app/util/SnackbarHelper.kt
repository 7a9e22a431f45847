package app.util

import android.content.Context
import android.view.Gravity
import android.view.View
import java.util.Collections
import java.util.WeakHashMap

/**
 * Shows and hides map controls and panels with a short animation: a fade, or a slide from the
 * screen edge a panel sits at.
 */
object SnackbarHelper {

    /** The screen edge a panel slides in from. */
    interface PositionInfo {
        val gravity: Int
    }

    enum class Position(override val gravity: Int) : PositionInfo {
        Left(Gravity.LEFT),
        Top(Gravity.TOP),
        Bottom(Gravity.BOTTOM),
    }

    /** Views whose hide animation is still running. */
    private val hiding: MutableSet<View> = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    private fun duration(ctx: Context?) =
        (ctx?.resources?.getInteger(android.R.integer.config_shortAnimTime) ?: 200).toLong()

    /** Fades [view] in; a view already shown stays as it is. */
    fun show(ctx: Context?, view: View?) {
        if (view == null || (view.visibility == View.VISIBLE && !hiding.remove(view))) return
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(duration(ctx)).start()
    }

    /** Fades [view] out to GONE; returns false when it was not shown. */
    fun hide(ctx: Context?, view: View?): Boolean {
        if (view == null || view.visibility != View.VISIBLE) return false
        view.animate().cancel()
        hiding.add(view)
        view.animate().alpha(0f).setDuration(duration(ctx)).withEndAction {
            hiding.remove(view)
            view.visibility = View.GONE
            view.alpha = 1f
        }.start()
        return true
    }

    fun showView(ctx: Context?, view: View?) = show(ctx, view)
    fun hideView(ctx: Context?, view: View?) = hide(ctx, view)

    /** Shows [view] over its siblings. */
    fun showAbove(ctx: Context?, view: View?) {
        view?.bringToFront()
        show(ctx, view)
    }

    /** Slides [view] in from the edge given by [position]. */
    fun showViewAt(ctx: Context?, view: View?, position: PositionInfo) {
        if (view == null || (view.visibility == View.VISIBLE && !hiding.remove(view))) return
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) offset(view, position)
        view.visibility = View.VISIBLE
        view.animate().translationX(0f).translationY(0f).setDuration(duration(ctx)).start()
    }

    /** Slides [view] out to the edge given by [position], then makes it GONE. */
    fun hideViewAt(ctx: Context?, view: View?, position: PositionInfo) {
        if (view == null || view.visibility != View.VISIBLE) return
        view.animate().cancel()
        val w = if (position.gravity == Gravity.LEFT) -view.width.toFloat() else 0f
        val h = when (position.gravity) {
            Gravity.TOP -> -view.height.toFloat()
            Gravity.BOTTOM -> view.height.toFloat()
            else -> 0f
        }
        hiding.add(view)
        view.animate().translationX(w).translationY(h).setDuration(duration(ctx)).withEndAction {
            hiding.remove(view)
            view.visibility = View.GONE
            view.translationX = 0f
            view.translationY = 0f
        }.start()
    }

    private fun offset(view: View, position: PositionInfo) {
        // A view not laid out yet has no size; it then just appears.
        when (position.gravity) {
            Gravity.LEFT -> view.translationX = -view.width.toFloat()
            Gravity.TOP -> view.translationY = -view.height.toFloat()
            Gravity.BOTTOM -> view.translationY = view.height.toFloat()
        }
    }

    /** Slides a bottom panel in. */
    fun attach(ctx: Context?, panel: View?) = showViewAt(ctx, panel, Position.Bottom)

    /** Slides a bottom panel out. */
    fun dismiss(ctx: Context?, panel: View?) = hideViewAt(ctx, panel, Position.Bottom)

    /** Draws attention to [view] with a short pulse. */
    fun highlight(ctx: Context?, view: View?) {
        view ?: return
        val d = duration(ctx)
        view.animate().scaleX(1.3f).scaleY(1.3f).setDuration(d).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(d).start()
        }.start()
    }
}
