/*
 * Shows a message naming where the file was saved, with Open and Share buttons that pass the
 * stored Uri to ExportFileUtils; Close only dismisses.
 */
package app.waypoint.ui

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.ExportFileUtils
import com.miberen.mapapp.R

/** Tells where an exported file was saved (args "furi": its Uri, "cPath": its path) and opens or shares it. */
class FileUriFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The Uri argument is required, and the dialog throws without it.
        @Suppress("DEPRECATION") val uri = args.getParcelable<Uri>("furi")!!
        // The shown location falls back to the Uri text when no path is given.
        val where = args.getString("cPath") ?: uri.toString()
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.fileSavedTo, where))
            .setPositiveButton(R.string.open) { _, _ -> ExportFileUtils.viewFile(requireContext(), uri) }
            .setNeutralButton(R.string.share) { _, _ -> ExportFileUtils.shareFile(requireContext(), uri, getString(R.string.share)) }
            .setNegativeButton(R.string.close, null)
            .create()
    }
}
