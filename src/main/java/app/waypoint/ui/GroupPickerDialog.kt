/*
 * Flattens the groups into one row list, with each title followed by its choices, and shows it in
 * a ListView with a custom adapter. Groups travels in the arguments as a Parcelable, so its three
 * lists are written and read in matching order. In single mode a tap on a choice delivers it and
 * closes the dialog. In multiple mode the ListView keeps the ticks and the positive button
 * collects them.
 */
package app.waypoint.ui

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import dialogs.SelectionDialog
import ui.BaseDialogFragment

/**
 * A list of choices under group titles (argument `groups`). A tap on a choice hands its item to the
 * [SelectionDialog.Listener] as `onItemResult(action, item, null)`; with `multislct` the ticked
 * items go to `onItemsSelected` when the positive button (`bt.pos.txt`) is pressed.
 */
class GroupPickerDialog : BaseDialogFragment() {

    /** The groups: a title each, with the labels of its choices and the items they stand for. */
    class Groups() : Parcelable {
        /**
         * These are three parallel lists indexed by group, where labels[g][i] is the text for
         * items[g][i].
         */
        internal val titles = ArrayList<String>()
        internal val labels = ArrayList<ArrayList<String>>()
        internal val items = ArrayList<ArrayList<SelectionDialog.Item>>()

        /**
         * Copies the lists, so later changes made by the caller don't reach the groups.
         */
        fun addGroup(title: String, labels: List<String>, states: List<SelectionDialog.Item>) {
            titles.add(title)
            this.labels.add(ArrayList(labels))
            items.add(ArrayList(states))
        }

        @Suppress("DEPRECATION")
        private constructor(p: Parcel) : this() {
            // Reads in the order writeToParcel writes: the group count, then for each group its
            // title, label list and item array.
            val n = p.readInt()
            repeat(n) {
                titles.add(p.readString().orEmpty())
                labels.add(ArrayList(p.createStringArrayList().orEmpty()))
                items.add(ArrayList(p.readParcelableArray(javaClass.classLoader).orEmpty().map { it as SelectionDialog.Item }))
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(titles.size)
            for (i in titles.indices) {
                dest.writeString(titles[i])
                dest.writeStringList(labels[i])
                dest.writeParcelableArray(items[i].toTypedArray(), flags)
            }
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Groups> {
                override fun createFromParcel(p: Parcel) = Groups(p)
                override fun newArray(size: Int) = arrayOfNulls<Groups>(size)
            }
        }
    }

    /** A list row: a group title (item null) or a choice. */
    private class Row(val label: String, val item: SelectionDialog.Item?) {
        /**
         * ArrayAdapter uses toString as the row text.
         */
        override fun toString() = label
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = arguments ?: Bundle()
        val groups = args.getParcelable<Groups>("groups") ?: Groups()
        val multi = args.getBoolean("multislct", false)
        val rows = ArrayList<Row>()
        for (g in groups.titles.indices) {
            rows.add(Row(groups.titles[g], null))
            // Title A with labels x and y gives rows A, x, y. A label with no item at its index
            // becomes a row with a null item, so it is drawn and disabled like a title.
            groups.labels[g].forEachIndexed { i, l -> rows.add(Row(l, groups.items[g].getOrNull(i))) }
        }
        val layout = if (multi) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_1
        val adapter = object : ArrayAdapter<Row>(ctx, layout, rows) {
            // Title rows are disabled, so they can be neither tapped nor ticked.
            override fun isEnabled(position: Int) = rows[position].item != null
            override fun areAllItemsEnabled() = false
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Passing a null convertView builds each row fresh, so a bold title view is never
                // reused for a choice.
                val v = super.getView(position, null, parent) as TextView
                if (rows[position].item == null) v.setTypeface(v.typeface, Typeface.BOLD)
                return v
            }
        }
        val list = ListView(ctx).apply {
            this.adapter = adapter
            choiceMode = if (multi) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_NONE
        }
        val b = AlertDialog.Builder(ctx).setView(list)
        if (multi) {
            b.setPositiveButton(args.getString("bt.pos.txt") ?: getString(android.R.string.ok)) { _, _ ->
                val checked = list.checkedItemPositions
                // checkedItemPositions is keyed by row position, titles included, so rows are
                // matched by index and title rows are dropped.
                val selected = rows.filterIndexed { i, r -> r.item != null && checked[i] }.mapNotNull { it.item }
                listener<SelectionDialog.Listener>()?.onItemsSelected(action, selected.toTypedArray(), null)
            }
            b.setNegativeButton(android.R.string.cancel, null)
        }
        // Created before the click handler is set, so that handler can dismiss it.
        val dlg = b.create()
        if (!multi) {
            // Single mode has no buttons: the tap itself delivers the item and closes the dialog.
            list.setOnItemClickListener { _, _, pos, _ ->
                rows[pos].item?.let { listener<SelectionDialog.Listener>()?.onItemResult(action, it, null) }
                dlg.dismiss()
            }
        }
        return dlg
    }
}
