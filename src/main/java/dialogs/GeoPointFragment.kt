/*
 * Lists the point from the arguments in each coordinate format named in FORMATS, each formatted by
 * CoordFormatFactory for epsg:4326. Tapping a line copies it as plain text to the clipboard and
 * shows a short toast.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import geo.GeoPoint
import ui.BaseDialogFragment

/** The point "gpoint" in every coordinate format; a tap copies that form to the clipboard. */
class GeoPointFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        @Suppress("DEPRECATION")
        val p = requireArguments().getParcelable<GeoPoint>("gpoint")!!
        val texts = FORMATS.map {
            CoordFormatFactory.createFormatter(ctx, it, "epsg:4326").formatLatLonWithType(ctx, p.latitude, p.longitude)
        }.distinct().toTypedArray()
        return AlertDialog.Builder(ctx).setTitle(R.string.coordinates)
            .setItems(texts) { _, which ->
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.coordinates), texts[which]))
                Toast.makeText(ctx, R.string.copiedToClipboard, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.close, null)
            .create()
    }

    private companion object {
        val FORMATS = listOf(
            "pref_def_coords_latlon", "pref_def_coords_latlon.dm", "pref_def_coords_latlon.dms",
            "pref_def_coords_utm", "pref_def_coords_mgrs", "pref_def_coords_nztm",
        )
    }
}
