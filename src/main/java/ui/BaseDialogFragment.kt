package ui

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs: the action code and the listener that receives the result.
 */
open class BaseDialogFragment : DialogFragment() {

    /** The "action" argument, or the target request code when the dialog has no such argument. */
    @Suppress("DEPRECATION")
    val action: Int
        get() = arguments?.takeIf { it.containsKey("action") }?.getInt("action") ?: targetRequestCode

    /** The target fragment, the parent fragment or the activity, whichever first implements [T]. */
    @Suppress("DEPRECATION")
    protected inline fun <reified T> listener(): T? =
        (targetFragment as? T) ?: (parentFragment as? T) ?: (activity as? T)
}
