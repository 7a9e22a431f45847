/*
 * Shows a name field and a description field in an alert dialog. On OK it either writes them to a
 * stored route on a background coroutine or passes them to the host's listener. The route id
 * argument, which is -1 when absent, picks the mode for the whole dialog. With an id, the stored
 * name and description are loaded into the fields. Without one, the name suggestion fills the name
 * field. Field text survives recreation through onSaveInstanceState, so loading and the suggestion
 * are skipped when saved state exists.
 */
package app.waypoint.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import app.routes.RouteStore
import app.util.ErrorLogger
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteHolder
import com.miberen.mapapp.StringIds
import dialogs.InputDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.BaseDialogFragment

/**
 * Name and description of a route. With `_id` the stored route is edited in place. Otherwise the route held in
 * [RouteHolder] is to be stored (`store_with_on_finish_listener`): `title`, `name.sug`, `bt.neg.txt` (e.g. discard,
 * which drops the held route), `cnclbl` and `action`; the name goes to the host's [InputDialog.Listener] with the
 * `xtra` bundle plus `desc`.
 */
class RouteEditFragment : BaseDialogFragment() {

    private lateinit var nameField: EditText
    private lateinit var descField: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = arguments ?: Bundle()
        val routeId = args.getLong("_id", -1L)
        // This is 20 density-independent pixels in pixels, for example 40 px at density 2.0. The
        // top gets half of it.
        val pad = (20 * ctx.resources.displayMetrics.density).toInt()
        nameField = EditText(ctx).apply {
            hint = ctx.getString(R.string.name)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSelectAllOnFocus(true)
            if (savedInstanceState == null) setText(args.getString("name.sug"))
            else setText(savedInstanceState.getString("route.edit.name"))
        }
        descField = EditText(ctx).apply {
            hint = ctx.getString(R.string.description)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            savedInstanceState?.let { setText(it.getString("route.edit.desc")) }
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(nameField)
            addView(descField)
        }
        // With cnclbl false, back presses and outside taps do not close the dialog, and the
        // negative button also takes the held route out of RouteHolder.
        isCancelable = args.getBoolean("cnclbl", true)

        val b = AlertDialog.Builder(ctx)
            .setTitle(args.getString("title") ?: ctx.getString(StringIds.edit_route))
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ -> if (routeId != -1L) updateStored(routeId) else deliver(args) }
            .setNegativeButton(args.getString("bt.neg.txt") ?: ctx.getString(android.R.string.cancel)) { _, _ ->
                if (!args.getBoolean("cnclbl", true)) RouteHolder.take()
                listener<InputDialog.Listener>()?.onCancelled(action)
            }
        // Loading only when there is no saved state keeps the user's edits from being replaced by
        // the stored values after recreation.
        if (routeId != -1L && savedInstanceState == null) loadStored(routeId)
        return b.create()
    }

    private fun loadStored(routeId: Long) {
        val store = RouteStore.getInstance(requireContext())
        CoroutineScope(Dispatchers.Main).launch {
            // The query runs on the IO dispatcher and the fields are set on the main thread. An id
            // that getRoute returns null for leaves the fields as they are.
            val info = withContext(Dispatchers.IO) { store.getRoute(routeId) } ?: return@launch
            nameField.setText(info.name)
            descField.setText(info.desc)
        }
    }

    /**
     * The fields are read on the calling thread before the switch to IO, since Android views must
     * be touched on the main thread. An empty name keeps the stored name, but an empty description
     * is stored as null. A route that getRoute does not return is skipped, and exceptions are only
     * logged.
     */
    private fun updateStored(routeId: Long) {
        val store = RouteStore.getInstance(requireContext())
        val name = nameField.text.toString().trim()
        val desc = descField.text.toString().trim()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                store.getRoute(routeId)?.let { info ->
                    if (name.isNotEmpty()) info.name = name
                    info.desc = desc.ifEmpty { null }
                    store.updateRouteInfo(info)
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    private fun deliver(args: Bundle) {
        // An empty name falls back to the suggestion, or to an empty string if there is none. For
        // example, blank input with the suggestion "Route 3" delivers "Route 3".
        val name = nameField.text.toString().trim().ifEmpty { args.getString("name.sug").orEmpty() }
        // Copying the xtra bundle keeps the added desc key out of the fragment's arguments.
        val extras = Bundle(args.getBundle("xtra") ?: Bundle())
        descField.text.toString().trim().takeIf { it.isNotEmpty() }?.let { extras.putString("desc", it) }
        listener<InputDialog.Listener>()?.onNameEntered(action, name, null, extras)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved state can be asked for before onCreateDialog has created the fields, so this check
        // keeps the method away from uninitialised views.
        if (!::nameField.isInitialized) return
        outState.putString("route.edit.name", nameField.text.toString())
        outState.putString("route.edit.desc", descField.text.toString())
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A back press or outside tap, which is possible only when the dialog is cancelable,
        // reports cancellation like the negative button but leaves the held route in place.
        listener<InputDialog.Listener>()?.onCancelled(action)
    }
}
