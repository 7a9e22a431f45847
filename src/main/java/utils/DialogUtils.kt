package utils

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object DialogUtils {

    const val TAG = "dlg"

    /**
     * Shows [dlg] beside [host], in the manager that holds [host], so [host] can be its target fragment.
     * A dialog already shown under [TAG] is replaced.
     */
    fun showDialogFragment(host: Fragment, dlg: DialogFragment, allowStateLoss: Boolean) {
        showDialog(host.parentFragmentManager, dlg, allowStateLoss)
    }

    fun showDialog(fm: FragmentManager, dlg: DialogFragment, allowStateLoss: Boolean) {
        if (fm.isStateSaved && !allowStateLoss) return
        val ta = fm.beginTransaction()
        fm.findFragmentByTag(TAG)?.let { ta.remove(it) }
        ta.add(dlg, TAG)
        if (allowStateLoss) ta.commitAllowingStateLoss() else ta.commit()
    }
}
