package dialogs

import android.os.Handler
import android.os.Looper

/**
 * A [SelectionDialog] that closes itself without an answer after [SECONDS] seconds, counting down in
 * its title with the `autoCloseResId` text. Offered while a recording runs, so that a forgotten dialog
 * cannot reset the trip values later.
 */
class TimedSelectFragment : SelectionDialog() {

    private val handler = Handler(Looper.getMainLooper())
    private var remaining = SECONDS

    private val tick = object : Runnable {
        override fun run() {
            if (remaining <= 0) {
                dismissAllowingStateLoss()
                return
            }
            val args = arguments
            val title = args?.getString("title").orEmpty()
            val resId = args?.getInt("autoCloseResId", 0) ?: 0
            dialog?.setTitle(if (resId != 0) "$title (${getString(resId)}: $remaining s)" else "$title ($remaining s)")
            remaining--
            handler.postDelayed(this, 1000)
        }
    }

    override fun onStart() {
        super.onStart()
        if (arguments?.getBoolean("timed", true) != false) handler.post(tick)
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        super.onStop()
    }

    companion object {
        const val SECONDS = 15
    }
}
