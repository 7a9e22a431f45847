/*
 * Adds or removes a single centred ProgressBar in the activity's content view. It finds an
 * existing one by its view tag, so repeated calls neither stack spinners nor fail on removal.
 */
package app.util

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Shows a spinning indicator over a screen while it waits for background work. */
object BusyIndicator {

    private const val TAG = "busy_indicator"

    fun setBusy(activity: Activity, busy: Boolean) {
        // Nothing is added or removed for a finishing or destroyed activity.
        if (!ActivityUtil.isAlive(activity)) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val existing = content.findViewWithTag<ProgressBar>(TAG)
        if (busy && existing == null) {
            // Centre gravity puts the spinner over the middle of the content.
            content.addView(ProgressBar(activity).apply { tag = TAG },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        } else if (!busy && existing != null) {
            content.removeView(existing)
        }
    }
}
