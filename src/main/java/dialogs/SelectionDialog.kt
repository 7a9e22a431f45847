package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import ui.BaseDialogFragment

/**
 * A list to pick one item from, or several with `multislct`. Arguments: `title`, `bt.pos.txt`, the labels
 * `slct.arr` with either the values `slct.retvals.arr` or the Parcelable [Item]s `slct.items`, the preselection
 * `slct.checked` (BooleanArray), `multislct` (default: true when a positive button text is given), `action`,
 * `returnData`. The choice goes to the [Listener] of the target fragment, parent fragment or activity.
 */
open class SelectionDialog : BaseDialogFragment() {

    /** A choice handed back to the listener. */
    abstract class Item : Parcelable

    /** A choice standing for an int value. */
    class ValueItem(val value: Int) : Item() {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(value)

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ValueItem> {
                override fun createFromParcel(p: Parcel) = ValueItem(p.readInt())
                override fun newArray(size: Int) = arrayOfNulls<ValueItem>(size)
            }
        }
    }

    interface Listener {
        /** One item was picked from a single-choice list. */
        fun onItemResult(actionCode: Int, selected: Item, returnData: Intent?) {}
        /** The items ticked in a multi-choice list. */
        fun onItemsSelected(actionCode: Int, selected: Array<out Item>, returnData: Intent?) {}
        /** The values of the [ValueItem]s ticked in a multi-choice list. */
        fun onItemsSelected(reqCode: Int, selected: IntArray) {}
        /** The index of the label picked from a single-choice list. */
        fun onPhotoSelected(actionCode: Int, selected: Int, returnData: Intent?) {}
        /** Closed with Back or a touch outside. */
        fun onCancelAction(actionCode: Int) {}
        /** Closed, whatever the answer. */
        fun onDialogDismissed(actionCode: Int) {}
    }

    private lateinit var checked: BooleanArray

    @Suppress("DEPRECATION")
    private fun items(args: Bundle): List<Item> =
        args.getParcelableArray("slct.items")?.map { it as Item }
            ?: args.getIntArray("slct.retvals.arr")?.map { ValueItem(it) }
            ?: args.getStringArray("slct.arr").orEmpty().indices.map { ValueItem(it) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val labels = args.getStringArray("slct.arr").orEmpty()
        val items = items(args)
        @Suppress("DEPRECATION")
        val returnData = args.getParcelable<Intent>("returnData")
        val b = AlertDialog.Builder(requireContext())
        args.getString("title")?.let { b.setTitle(it) }
        if (args.getBoolean("multislct", args.containsKey("bt.pos.txt"))) {
            checked = savedInstanceState?.getBooleanArray("checked")
                ?: args.getBooleanArray("slct.checked")?.copyOf(labels.size) ?: BooleanArray(labels.size)
            b.setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            b.setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ ->
                val selected = items.filterIndexed { i, _ -> checked.getOrElse(i) { false } }
                listener<Listener>()?.apply {
                    onItemsSelected(action, selected.toTypedArray(), returnData)
                    onItemsSelected(action, selected.filterIsInstance<ValueItem>().map { it.value }.toIntArray())
                }
                listener<ResultListener>()?.onIdsSelected(action, selected.filterIsInstance<ValueItem>().map { it.value }.toIntArray())
            }
            b.setNegativeButton(android.R.string.cancel, null)
        } else {
            b.setItems(labels) { _, which ->
                listener<Listener>()?.apply {
                    onItemResult(action, items[which], returnData)
                    onPhotoSelected(action, which, returnData)
                }
            }
        }
        return b.create()
    }

    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        listener<Listener>()?.onCancelAction(action)
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        listener<Listener>()?.onDialogDismissed(action)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::checked.isInitialized) outState.putBooleanArray("checked", checked)
    }
}
