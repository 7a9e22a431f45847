/*
 * Shows a dialog with two text fields for a waypoint's name and description. The waypoint is read
 * from the waypoint database by the id argument, and both texts are written back through the
 * database when OK is pressed with a non-empty name. The fields are filled from the waypoint only
 * on first creation, so after a recreation the restored field contents are kept rather than
 * overwritten.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import app.routes.WaypointDatabase
import com.miberen.mapapp.R
import ui.BaseDialogFragment

/**
 * Edits the name and description of waypoint "wpId" ("desc_focused" puts the cursor in the
 * description) and stores them; the database tells its listeners of the change.
 */
class DescriptionEditFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = requireArguments()
        val db = WaypointDatabase.getInstance(ctx)
        // A missing id falls back to -1; when no waypoint is found, wp is null, the fields start
        // empty and OK writes nothing.
        val wp = db.getWaypoint(args.getLong("wpId", -1L))
        // 20 dp in pixels, e.g. 40 px at density 2; the layout uses half of it as top padding.
        val pad = (20 * ctx.resources.displayMetrics.density).toInt()
        val name = EditText(ctx).apply {
            id = R.id.name
            setHint(R.string.name)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        val desc = EditText(ctx).apply {
            id = R.id.description
            setHint(R.string.description)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        if (savedInstanceState == null && wp != null) {
            name.setText(wp.name)
            desc.setText(wp.description)
        }
        (if (args.getBoolean("desc_focused")) desc else name).requestFocus()
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(name)
            addView(desc)
        }
        return AlertDialog.Builder(ctx).setTitle(R.string.edit).setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newName = name.text.toString().trim()
                // A blank name is dropped without notice, while the description may be empty and
                // is stored trimmed.
                if (wp != null && newName.isNotEmpty()) {
                    db.update(wp.id, ContentValues().apply {
                        put("name", newName)
                        put("desc", desc.text.toString().trim())
                    })
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
