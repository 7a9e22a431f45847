/*
 * Reads label and value lists from the arguments, pairs them by index and lays each pair out as a
 * table row inside a scroll view in an alert dialog. Subclasses can supply their own rows by
 * overriding rows().
 */
package app.waypoint.ui

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * Shows pairs of label and value (arguments "labels" and "values", string lists of equal length) as a
 * two-column table.
 */
open class InfoFragment : DialogFragment() {

    /** The rows shown, label to value. */
    protected open fun rows(): List<Pair<String, String>> {
        val labels = arguments?.getStringArrayList("labels").orEmpty()
        val values = arguments?.getStringArrayList("values").orEmpty()
        // The labels decide the row count: a missing value shows as empty, and surplus values are
        // dropped.
        return labels.mapIndexed { i, l -> l to values.getOrNull(i).orEmpty() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val rows = rows()

        val table = TableLayout(ctx).apply {
            setPadding(32, 16, 32, 16)
            // The value column may shrink, so long values wrap instead of widening the table.
            setColumnShrinkable(1, true)
        }
        for ((label, value) in rows) {
            val row = TableRow(ctx)
            row.addView(TextView(ctx).apply {
                text = label
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 4, 24, 4)
            })
            row.addView(TextView(ctx).apply {
                text = value
                // Values can be selected and copied.
                setTextIsSelectable(true)
            })
            table.addView(row)
        }

        return AlertDialog.Builder(ctx)
            .setView(ScrollView(ctx).apply { addView(table) })
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
