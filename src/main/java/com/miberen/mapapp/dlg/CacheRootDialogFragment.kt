package com.miberen.mapapp.dlg

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.format.Formatter
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import java.io.File

/**
 * Lets the user pick the folder that holds the map cache: the app's own storage or one of the
 * storage volumes, each shown with its free space. The pick goes to the host's [Listener].
 */
class CacheRootDialogFragment : DialogFragment() {

    interface Listener {
        fun onCacheRootSelected(cr: File)
    }

    private var roots: List<File> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        roots = candidates(ctx)
        isCancelable = false
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.start_cache_root_title)
            .setItems(labels(ctx)) { _, which -> (requireActivity() as Listener).onCacheRootSelected(roots[which]) }
            .create()
    }

    /** Reads the storage volumes again, e.g. after the storage permission was granted. */
    fun refresh() {
        val dlg = dialog as? AlertDialog ?: return
        roots = candidates(requireContext())
        dlg.listView.adapter = android.widget.ArrayAdapter(requireContext(), android.R.layout.select_dialog_item, labels(requireContext()))
    }

    private fun labels(ctx: Context): Array<String> =
        roots.map { ctx.getString(R.string.start_cache_root_item, it.absolutePath, Formatter.formatShortFileSize(ctx, it.usableSpace)) }.toTypedArray()

    companion object {
        /** The app's internal files folder first, then each mounted external files folder. */
        fun candidates(ctx: Context): List<File> =
            listOf(ctx.filesDir) + ContextCompat.getExternalFilesDirs(ctx, null).filterNotNull()
    }
}
