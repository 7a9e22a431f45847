/*
 * Shows a non-cancelable progress dialog built in code and runs one download for it.
 * onCreateDialog reads the request from the arguments and starts it only while job is null. start
 * runs DownloadManager.download on the IO dispatcher and posts each progress step to the bar and
 * text. It ends with a toast and a dismissal, and it finishes the activity on success when the
 * flag is set. Cancel cancels job; the progress callback then returns false, which makes download
 * throw.
 */
package com.miberen.mapapp.download

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.util.ErrorLogger
import app.util.ExceptionMessages
import app.util.UnitFormatter
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads the [DownloadRequest] of argument `arequest` with a progress bar and a Cancel button. With
 * `finish_act_on_dl_finish` the activity closes once the file is there.
 */
class DownloadFragment : DialogFragment() {

    private var job: Job? = null
    private lateinit var bar: ProgressBar
    private lateinit var text: TextView

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val rq: DownloadRequest? = arguments?.getParcelable("arequest")
        val pad = (20 * ctx.resources.displayMetrics.density).toInt()
        // A maximum of 1000 gives per-mille steps; the bar stays indeterminate until a total
        // length is known.
        bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true; max = 1000 }
        text = TextView(ctx)
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(bar)
            addView(text)
        }
        isCancelable = false
        // The retained instance keeps job when the activity is recreated, so the check below sees
        // the running download.
        retainInstance = true
        // Only the first onCreateDialog starts the download; with no request the dialog only shows
        // its title and an empty bar.
        if (rq != null && job == null) start(rq)
        return AlertDialog.Builder(ctx)
            .setTitle(rq?.name?.takeIf { it.isNotEmpty() } ?: getString(R.string.download))
            .setView(layout)
            .setNegativeButton(android.R.string.cancel) { _, _ -> job?.cancel() }
            .create()
    }

    private fun start(rq: DownloadRequest) {
        val appCtx = requireContext().applicationContext
        job = lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                try {
                    DownloadManager[appCtx].download(rq) { done, total ->
                        bar.post {
                            bar.isIndeterminate = total <= 0
                            // Per mille of the total: 2,500,000 of 10,000,000 bytes gives 250.
                            if (total > 0) bar.progress = (done * 1000 / total).toInt()
                            text.text = UnitFormatter.formatByteSize(appCtx, done)
                        }
                        // Answers false once job is cancelled; a job not yet assigned counts as
                        // active, so the first callbacks go on.
                        job?.isActive != false
                    }
                    null
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                    // The localized text of any failure, cancel included, becomes the toast
                    // message.
                    ExceptionMessages.getLocalizedMessage(e)
                }
            }
            // On success the toast names the file's last path segment.
            Toast.makeText(appCtx, error ?: appCtx.getString(R.string.download_saved, rq.uri.lastPathSegment), Toast.LENGTH_LONG).show()
            // AllowingStateLoss, because the coroutine can end after the activity's state was
            // saved.
            dismissAllowingStateLoss()
            if (error == null && arguments?.getBoolean("finish_act_on_dl_finish") == true) activity?.finish()
        }
    }
}
