/*
 * Shows grouped choices in one list. Groups carries parallel lists of titles, labels and options
 * through a Parcel, and onCreateDialog flattens them into Rows, where titles become bold headers
 * that cannot be picked. The chosen Option is handed to the listener together with the returnData
 * argument. With a confirm button text the list is single-choice and the marked row survives
 * recreation through saved state; without it, a tap delivers at once.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ui.BaseDialogFragment

/**
 * Options in titled groups, one to pick. Arguments: `title`, `groups` ([Groups]), `action`, `returnData`
 * (handed back), `bt.pos.txt` (with it the pick is marked and confirmed by that button, else a tap picks).
 * The pick goes to the [Listener] of the target fragment, parent fragment or activity.
 */
class OptionsDialog : BaseDialogFragment() {

    /** A pickable option; it travels in the dialog arguments. */
    abstract class Option : SelectionDialog.Item()

    /** An option standing for an int value. */
    class ValueOption(private val v: Int) : Option() {
        fun value() = v
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(v)

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ValueOption> {
                override fun createFromParcel(p: Parcel) = ValueOption(p.readInt())
                override fun newArray(size: Int) = arrayOfNulls<ValueOption>(size)
            }
        }
    }

    /** An option standing for a text, e.g. a search term. */
    class TextOption(private val t: String) : Option() {
        fun text() = t
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(t)

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TextOption> {
                // A null string read back becomes empty.
                override fun createFromParcel(p: Parcel) = TextOption(p.readString().orEmpty())
                override fun newArray(size: Int) = arrayOfNulls<TextOption>(size)
            }
        }
    }

    /** The groups shown: each a title with labels and the options they stand for. */
    class Groups() : Parcelable {
        /**
         * The three lists are parallel: index g of each belongs to group g, and addGroup keeps
         * them in step.
         */
        internal val titles = ArrayList<String>()
        internal val labels = ArrayList<List<String>>()
        internal val options = ArrayList<List<Option>>()

        fun addGroup(title: String, labels: List<String>, options: List<Option>) {
            titles.add(title)
            // Copies are stored, so later changes to the caller's lists do not reach the groups.
            this.labels.add(labels.toList())
            this.options.add(options.toList())
        }

        /**
         * Reads exactly what writeToParcel writes: a group count, then for each group its title,
         * its label list, an option count and each option.
         */
        private constructor(p: Parcel) : this() {
            repeat(p.readInt()) {
                val title = p.readString().orEmpty()
                val l = p.createStringArrayList().orEmpty()
                @Suppress("DEPRECATION")
                val o = List(p.readInt()) { p.readParcelable<Option>(Option::class.java.classLoader)!! }
                addGroup(title, l, o)
            }
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(titles.size)
            titles.indices.forEach { i ->
                dest.writeString(titles[i])
                dest.writeStringList(labels[i])
                dest.writeInt(options[i].size)
                options[i].forEach { dest.writeParcelable(it, flags) }
            }
        }

        companion object {
            /** Groups of search terms: each term is offered as a [TextOption]. */
            fun create(terms: Map<String, List<String>>) = Groups().apply {
                // Labels and options come from the same list, so each term is its own label.
                terms.forEach { (title, list) -> addGroup(title, list, list.map { TextOption(it) }) }
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<Groups> {
                override fun createFromParcel(p: Parcel) = Groups(p)
                override fun newArray(size: Int) = arrayOfNulls<Groups>(size)
            }
        }
    }

    interface Listener {
        fun onOptionSelected(reqCode: Int, selected: Option, data: Intent?)
    }

    /** A row: a group title (option null) or an option. */
    private class Row(val label: String, val option: Option?) {
        override fun toString() = label
    }

    /**
     * An index into rows, not into options, so header rows count too; -1 means nothing is marked.
     */
    private var checked = -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = arguments ?: Bundle()
        @Suppress("DEPRECATION")
        val groups = args.getParcelable<Groups>("groups") ?: Groups()
        val rows = ArrayList<Row>()
        groups.titles.indices.forEach { g ->
            if (groups.titles[g].isNotEmpty()) rows.add(Row(groups.titles[g], null))
            // A missing label shows as an empty row, and labels beyond the option count are
            // ignored.
            groups.options[g].forEachIndexed { i, o -> rows.add(Row(groups.labels[g].getOrElse(i) { "" }, o)) }
        }
        val confirm = args.getString("bt.pos.txt")
        checked = savedInstanceState?.getInt("checked", -1) ?: -1
        val layout = if (confirm != null) android.R.layout.simple_list_item_single_choice else android.R.layout.simple_list_item_1
        val adapter = object : ArrayAdapter<Row>(ctx, layout, android.R.id.text1, rows) {
            // Header rows are disabled, so they cannot be picked.
            override fun isEnabled(position: Int) = rows[position].option != null
            override fun areAllItemsEnabled() = false
            override fun getViewTypeCount() = 2
            // Two view types keep a recycled header TextView from being reused for an option row,
            // and the reverse.
            override fun getItemViewType(position: Int) = if (rows[position].option == null) 0 else 1
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                if (rows[position].option != null) return super.getView(position, convertView, parent)
                return (convertView as? TextView ?: TextView(ctx).apply {
                    setTypeface(typeface, Typeface.BOLD)
                    val pad = (16 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad / 2, pad, pad / 4)
                }).apply { text = rows[position].label }
            }
        }
        val b = AlertDialog.Builder(ctx).setNegativeButton(android.R.string.cancel, null)
        args.getString("title")?.let { b.setTitle(it) }
        if (confirm != null) {
            b.setSingleChoiceItems(adapter, checked) { _, which -> checked = which }
            // With nothing marked, or a header marked, OK delivers nothing.
            b.setPositiveButton(confirm) { _, _ -> rows.getOrNull(checked)?.option?.let { deliver(it, args) } }
        } else {
            b.setAdapter(adapter) { _, which -> rows[which].option?.let { deliver(it, args) } }
        }
        return b.create()
    }

    private fun deliver(option: Option, args: Bundle) {
        @Suppress("DEPRECATION")
        listener<Listener>()?.onOptionSelected(action, option, args.getParcelable("returnData"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreateDialog, so the marked row survives recreation.
        outState.putInt("checked", checked)
    }
}
