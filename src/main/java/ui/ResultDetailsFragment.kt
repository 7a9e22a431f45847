package ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

/**
 * Lists the extra values of a search result, one "key: value" line each, from the argument `stringMap`
 * (a HashMap<String, String>).
 */
class ResultDetailsFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val values = arguments?.getSerializable("stringMap") as? Map<String, String> ?: emptyMap()
        val lines = values.entries.sortedBy { it.key }.map { "${it.key}: ${it.value}" }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setItems(lines, null)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
