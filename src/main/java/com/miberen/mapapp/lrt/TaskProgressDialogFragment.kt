package com.miberen.mapapp.lrt

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import ui.BaseDialogFragment

/**
 * Shows that a long running task is at work. Arguments: `task.id`, `task.title`, `task.msg` and `action_bt_txt`,
 * a button that closes the dialog while the task goes on.
 */
class TaskProgressDialogFragment : BaseDialogFragment() {

    val taskId: String? get() = arguments?.getString("task.id")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = arguments ?: Bundle()
        val pad = (20 * ctx.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(ctx).apply {
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(ctx))
            addView(TextView(ctx).apply {
                text = args.getString("task.msg")
                setPadding(pad, 0, 0, 0)
            })
        }
        val b = AlertDialog.Builder(ctx).setView(layout)
        args.getString("task.title")?.let { b.setTitle(it) }
        args.getString("action_bt_txt")?.let { b.setPositiveButton(it) { _, _ -> dismiss() } }
        return b.create()
    }
}
