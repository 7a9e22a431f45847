/*
 * Shows a dialog that starts a dynamic module install and displays its progress. The fragment
 * passes the module name and title from its arguments to its ModuleInstallViewModel. After that it
 * only observes the view model's title, progress, error and completion LiveData to update a
 * progress bar and two text views. Once completion is reported, it shows the installed message and
 * closes itself a second later.
 */
package modules

import ui.BaseDialogFragment
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.util.UnitFormatter
import com.miberen.mapapp.R
import java.text.DecimalFormat

class ModuleDownloadDialog : BaseDialogFragment() {

    private val viewModel by viewModels<ModuleInstallViewModel>()
    private val percentFormat = DecimalFormat("##0.0%")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        // A touch outside the dialog does not close it, so the install progress stays on screen.
        dlg.setCanceledOnTouchOutside(false)
        return dlg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_module_progress, container, false)
        val titleView = root.findViewById<TextView>(R.id.title)
        viewModel.titleLiveData.observe(viewLifecycleOwner) { title ->
            if (!title.isNullOrBlank()) {
                titleView.text = title
            }
        }

        val progressBar = root.findViewById<ProgressBar>(R.id.progress_bar)
        val percentView = root.findViewById<TextView>(R.id.percent)
        val progressText = root.findViewById<TextView>(R.id.progress)

        viewModel.progressLiveData.observe(viewLifecycleOwner) { progressVal ->
            val ctx = context ?: return@observe
            // The value is a fraction from 0 to 1. For example, 0.4237 sets the bar to 42
            // (truncated), and the percent format, which scales by 100, shows 42.4%.
            progressBar.progress = (progressVal * 100f).toInt()
            percentView.text = percentFormat.format(progressVal)
            progressText.text = UnitFormatter.formatByteSize(ctx, viewModel.progressBytes)
        }

        viewModel.errorLiveData.observe(viewLifecycleOwner) { error ->
            if (!error.isNullOrBlank()) {
                progressText.text = error
            }
        }

        viewModel.completeLiveData.observe(viewLifecycleOwner) { isComplete ->
            if (isComplete) {
                progressText.setText(com.miberen.mapapp.R.string.module_installed)
                // Dismissal is posted one second later so the installed message stays readable.
                progressText.postDelayed({
                    dismiss()
                }, 1000L)
            }
        }

        // Without a modName argument no install starts. startInstall returns early once a module
        // name is set, so a recreated view does not start a second install.
        arguments?.let { args ->
            val modName = args.getString("modName", null) ?: return@let
            val modTitle = args.getString("modTitle")
            viewModel.startInstall(modName, modTitle)
        }

        return root
    }

    companion object

}
