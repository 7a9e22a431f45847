package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import ui.BaseDialogFragment

/**
 * Asks for one or more texts. Arguments: `title`, one field from `name.hint` / `name.sug` or one field per entry of
 * `text.hints` / `text.sugs`, `focused` (the field id 1, 2, … to focus), `itemIds` or `ret.itemId` and `extras`
 * (handed back), `action`, `requestKey`. The texts go to the
 * [Listener] of the target fragment, parent fragment or activity and, with `requestKey`, as a fragment result
 * (`name`, `values`, `itemIds`).
 */
class InputDialog : BaseDialogFragment() {

    interface Listener {
        /** The first text, trimmed, when it is not empty. */
        fun onNameEntered(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {}
        /** All texts, one per field. */
        fun onDataReceived(reqCode: Int, values: Array<String>, extra: Bundle) {}
        fun onCancelled(actionCode: Int) {}
    }

    private val fields = ArrayList<EditText>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = arguments ?: Bundle()
        val hints = args.getStringArray("text.hints") ?: arrayOf(args.getString("name.hint"))
        val sugs = args.getStringArray("text.sugs") ?: arrayOf(args.getString("name.sug"))
        val pad = (20 * ctx.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0) }
        hints.forEachIndexed { i, hint ->
            val field = EditText(ctx).apply {
                id = i + 1
                this.hint = hint
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                if (savedInstanceState == null) setText(sugs.getOrNull(i))
                setSelectAllOnFocus(true)
            }
            fields.add(field)
            layout.addView(field)
        }
        fields.getOrNull(args.getInt("focused", 1) - 1)?.requestFocus()
        val b = AlertDialog.Builder(ctx).setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ -> deliver(args) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener<Listener>()?.onCancelled(action) }
        args.getString("title")?.let { b.setTitle(it) }
        return b.create()
    }

    private fun deliver(args: Bundle) {
        val values = fields.map { it.text.toString().trim() }.toTypedArray()
        val itemIds = args.getLongArray("itemIds")
            ?: args.takeIf { it.containsKey("ret.itemId") }?.let { longArrayOf(it.getLong("ret.itemId")) }
        val extras = args.getBundle("extras")
        listener<Listener>()?.apply {
            if (values[0].isNotEmpty()) onNameEntered(action, values[0], itemIds, extras)
            onDataReceived(action, values, extras ?: Bundle())
        }
        args.getString("requestKey")?.let { key ->
            if (values[0].isNotEmpty()) {
                parentFragmentManager.setFragmentResult(key, bundleOf("name" to values[0], "values" to values, "itemIds" to itemIds))
            }
        }
    }

    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        listener<Listener>()?.onCancelled(action)
    }
}
