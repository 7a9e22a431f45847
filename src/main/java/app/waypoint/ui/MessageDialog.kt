/*
 * Builds an alert dialog from its arguments and turns each way of closing it into calls on the
 * DialogListener found by listener(). A button press goes through onButton, which stores a ticked
 * hint and then calls that button's group of callbacks. Back or an outside touch goes through
 * onCancel, and a list tap calls onDialogItem. Each of these marks the dialog answered; onDismiss,
 * which follows, reports onDialogNoop only when none did and then calls onDialogDismissed. The
 * checkBox field carries the box between onCreateDialog, onSaveInstanceState and onButton.
 */
package app.waypoint.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import ui.BaseDialogFragment

/**
 * A message with up to three buttons. Arguments: `title`, `msg` (or the CharSequence `msg_cs`), `items`
 * (a list instead of the message), `bt.pos.txt`, `bt.neg.txt`, `bt.neu.txt`, `bt.pos.visible`, `bt.neg.visible`,
 * `dlg_cnc` (cancelable), `action`, `returnData` (an Intent handed back), `cb.text` with `res.cb.state` and the
 * passthrough Bundle `com.miberen.mapapp.ptbundle` (a check box), `hint.key` (a "don't show again" box).
 * The answer goes to the [DialogListener] of the target fragment, parent fragment or activity.
 */
open class MessageDialog : BaseDialogFragment() {

    /**
     * Receives the answer. Every method has an empty default; a host overrides the ones it needs.
     * Positive, negative and neutral button, back/outside cancel, list item and dismissal each call their group.
     */
    interface DialogListener {
        /**
         * The positive group, called by onPositive in this order.
         */
        fun onDialogResult(actionCode: Int, returnData: Intent?) {}
        fun onDialogPositive(actionCode: Int, returnData: Intent?) {}
        fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {}
        fun onActionAccepted(actionCode: Int, returnData: Intent?) {}
        fun onActivityResult2(requestCode: Int, data: Intent?) {}
        fun onConfirmed(actionCode: Int, returnData: Intent?) {}

        /**
         * The negative group, called in this order when the negative button is pressed.
         */
        fun onDialogNegative(actionCode: Int) {}
        fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {}
        fun onActionDismissed(actionCode: Int, returnData: Intent?) {}
        fun onDialogCancelAction(actionCode: Int) {}
        fun onResultCancelled(requestCode: Int, data: Intent?) {}
        fun onDeclined(actionCode: Int, returnData: Intent?) {}

        /**
         * The neutral group, called in this order when the neutral button is pressed.
         */
        fun onDialogNeutral(actionCode: Int, returnData: Intent?) {}
        fun onNeutralButtonClicked(actionCode: Int) {}
        fun onOtherResult(actionCode: Int, returnData: Intent?) {}

        /** Any of the buttons was pressed. */
        fun onDialogButton(dialogAction: Int) {}
        /**
         * Called right after onDialogButton on every button press, check box dialogs included.
         */
        fun onActionPerformed(actionCode: Int) {}

        /** Closed with Back or a touch outside. */
        fun onDialogCancelled(actionCode: Int) {}
        /**
         * The cancel group: onCancel calls these, then onDialogDismissed(), in this order.
         */
        fun onDialogCancelled(actionCode: Int, returnData: Intent?) {}
        fun onDialogCancel(action: Int) {}
        fun onActionCancelled(actionCode: Int) {}
        fun onDialogDismissed() {}

        /**
         * Receives the index of the tapped entry of items; no button callbacks follow.
         */
        fun onDialogItem(item: Int) {}
        /** Closed without any answer, e.g. removed by the app. */
        fun onDialogNoop(action: Int) {}
        /** Closed for whatever reason, after the other callbacks. */
        fun onDialogDismissed(actionCode: Int) {}

        /** Positive answer of a [com.miberen.mapapp.dlg.PermissionRationaleDialog]. */
        fun onPermissionDialogResult(action: Int, data: Intent?) {}

        /**
         * Check box dialogs get only these after the two generic button callbacks. The positive
         * button confirms; negative, neutral and Back all cancel.
         */
        fun onCheckboxConfirmed(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {}
        fun onCheckboxCancelled(actionCode: Int) {}
    }

    /**
     * Set by answer(), and read by onDismiss to recognise a dialog closed without any answer.
     */
    private var answered = false
    /**
     * Null unless cb.text or hint.key added a box.
     */
    private var checkBox: CheckBox? = null

    protected val args: Bundle get() = arguments ?: Bundle()

    @Suppress("DEPRECATION")
    protected val returnData: Intent? get() = args.getParcelable("returnData")

    /**
     * Only cb.text makes a check box dialog; a box added by hint.key keeps the normal button
     * groups.
     */
    private val isCheckboxDialog get() = args.containsKey("cb.text")

    protected open fun title(ctx: Context): CharSequence? = args.getString("title")

    protected open fun message(ctx: Context): CharSequence? = args.getCharSequence("msg_cs") ?: args.getString("msg")

    /**
     * When bt.neg.visible is given, it overrides this default.
     */
    protected open val negativeVisibleByDefault = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog is cancelable unless dlg_cnc is false.
        isCancelable = args.getBoolean("dlg_cnc", true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val b = AlertDialog.Builder(ctx)
        title(ctx)?.let { b.setTitle(it) }
        val items = args.getStringArray("items")
        if (items != null) {
            // A list replaces the message: when items is present, msg is not shown.
            b.setItems(items) { _, which -> answer { it.onDialogItem(which) } }
        } else {
            message(ctx)?.let { b.setMessage(it) }
        }
        // cb.text wins; hint.key on its own shows the standard "don't show again" text.
        val cbText = args.getString("cb.text") ?: args.getString("hint.key")?.let { getString(R.string.dlg_dont_show_again) }
        if (cbText != null) {
            // Converts 20 dp to pixels, e.g. 40 at density 2.0. The full value pads the sides and
            // half of it pads the top.
            val pad = (20 * ctx.resources.displayMetrics.density).toInt()
            val box = CheckBox(ctx).apply {
                text = cbText
                // A tick saved by a recreated dialog comes first, then res.cb.state; otherwise the
                // box starts unticked.
                isChecked = savedInstanceState?.getBoolean("cb.state") ?: args.getBoolean("res.cb.state", false)
            }
            checkBox = box
            b.setView(LinearLayout(ctx).apply { setPadding(pad, pad / 2, pad, 0); addView(box) })
        }
        if (args.getBoolean("bt.pos.visible", true)) {
            b.setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ -> onButton(DialogInterface.BUTTON_POSITIVE) }
        }
        if (args.getBoolean("bt.neg.visible", negativeVisibleByDefault)) {
            b.setNegativeButton(args.getString("bt.neg.txt") ?: getString(android.R.string.cancel)) { _, _ -> onButton(DialogInterface.BUTTON_NEGATIVE) }
        }
        // A neutral button appears only when its text is given.
        args.getString("bt.neu.txt")?.let { b.setNeutralButton(it) { _, _ -> onButton(DialogInterface.BUTTON_NEUTRAL) } }
        return b.create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back at creation, so a recreated dialog keeps the tick.
        checkBox?.let { outState.putBoolean("cb.state", it.isChecked) }
    }

    private fun onButton(which: Int) {
        // Read once, so every callback gets the same values.
        val a = action
        val d = returnData
        // Any button stores the hint when the box is ticked, not only the positive one.
        // isHintDismissed reads the key back.
        args.getString("hint.key")?.let { key ->
            if (checkBox?.isChecked == true) {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean(HINT_PREFIX + key, true).apply()
            }
        }
        answer { l ->
            l.onDialogButton(a)
            l.onActionPerformed(a)
            // Neutral counts as cancel here, and the normal groups are skipped.
            if (isCheckboxDialog) {
                @Suppress("DEPRECATION")
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    l.onCheckboxConfirmed(a, checkBox?.isChecked == true, args.getParcelable("com.miberen.mapapp.ptbundle"))
                } else {
                    l.onCheckboxCancelled(a)
                }
                return@answer
            }
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> onPositive(l, a, d)
                DialogInterface.BUTTON_NEGATIVE -> {
                    l.onDialogNegative(a)
                    l.onNegativeButtonClicked(a, d)
                    l.onActionDismissed(a, d)
                    l.onDialogCancelAction(a)
                    l.onResultCancelled(a, d)
                    l.onDeclined(a, d)
                }
                else -> {
                    l.onDialogNeutral(a, d)
                    l.onNeutralButtonClicked(a)
                    l.onOtherResult(a, d)
                }
            }
        }
    }

    /** Delivers the positive answer. */
    protected open fun onPositive(l: DialogListener, a: Int, d: Intent?) {
        l.onDialogResult(a, d)
        l.onDialogPositive(a, d)
        l.onPositiveButtonClicked(a, d)
        l.onActionAccepted(a, d)
        l.onActivityResult2(a, d)
        l.onConfirmed(a, d)
    }

    /**
     * answered is set before the lookup, so it holds even when no listener is found.
     */
    private inline fun answer(block: (DialogListener) -> Unit) {
        answered = true
        listener<DialogListener>()?.let(block)
    }

    /**
     * Runs for Back or an outside touch, before onDismiss.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val a = action
        answer { l ->
            if (isCheckboxDialog) {
                l.onCheckboxCancelled(a)
                return@answer
            }
            l.onDialogCancelled(a)
            l.onDialogCancelled(a, returnData)
            l.onDialogCancel(a)
            l.onActionCancelled(a)
            l.onDialogDismissed()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Skipped while the activity changes configuration, so a recreation reports no dismissal.
        if (activity?.isChangingConfigurations == true) return
        val l = listener<DialogListener>() ?: return
        // onDialogNoop is called only when no button, item or cancel came first, e.g. when the app
        // removed the dialog. onDialogDismissed always comes last.
        if (!answered) l.onDialogNoop(action)
        l.onDialogDismissed(action)
    }

    companion object {
        private const val HINT_PREFIX = "hint_dismissed."

        /** True once the user ticked "don't show again" on the dialog shown with `hint.key` = [key]. */
        @JvmStatic
        fun isHintDismissed(ctx: Context, key: String): Boolean =
            PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(HINT_PREFIX + key, false)
    }
}
