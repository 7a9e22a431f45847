package app.waypoint.ui

import android.content.Context
import android.os.Bundle

/**
 * A warning or hint with a "don't show again" box. The argument `pref_key` names the setting that
 * keeps the box; [shouldShow] reads it.
 */
class NavWarningDialog : MessageDialog() {

    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.let { a ->
            val key = a.getString("pref_key")
            if (key != null && !a.containsKey("hint.key")) a.putString("hint.key", key)
        }
        super.onCreate(savedInstanceState)
    }

    companion object {
        fun shouldShow(ctx: Context, key: String) = !isHintDismissed(ctx, key)
    }
}
