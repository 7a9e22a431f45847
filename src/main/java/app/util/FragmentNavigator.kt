package app.util

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * Shows fragments: a [DialogFragment] as a dialog, any other fragment over the activity's content
 * with a back-stack entry unless the caller names its tag. Nothing happens when there is no living activity to
 * show it in.
 */
object FragmentNavigator {

    /**
     * With [allowStateLoss] the fragment is also shown after the activity saved its state (e.g. from
     * an asynchronous callback); otherwise that call is dropped.
     */
    fun show(fm: FragmentManager, fragment: Fragment, allowStateLoss: Boolean = false, tag: String? = null) {
        if (fm.isDestroyed || (fm.isStateSaved && !allowStateLoss)) return
        val t = tag ?: fragment.javaClass.name
        val tx = fm.beginTransaction()
        if (fragment is DialogFragment) {
            tx.add(fragment, t)
        } else {
            tx.add(android.R.id.content, fragment, t)
            // One shown under the caller's own tag is removed by the caller through that tag (the map's Back): on the
            // back stack it would still be found by the tag after its removal.
            if (tag == null) tx.addToBackStack(t)
        }
        if (allowStateLoss) tx.commitAllowingStateLoss() else tx.commit()
    }

    fun show(ctx: Context?, fragment: Fragment, tag: String? = null) {
        val activity = findActivity(ctx) ?: return
        if (activity.isFinishing) return
        show(activity.supportFragmentManager, fragment, false, tag)
    }

    /** Shown in the host's own fragment manager, so the host can be the target of [fragment]. */
    fun show(host: Fragment, fragment: Fragment, tag: String? = null) {
        if (host.isAdded) show(host.parentFragmentManager, fragment, false, tag)
    }

    fun showDialog(ctx: Context?, dialog: Fragment, tag: String? = null) = show(ctx, dialog, tag)
    fun showDialog(fm: FragmentManager, dialog: Fragment) = show(fm, dialog)
    fun showDialog(host: Fragment, dialog: Fragment) = show(host, dialog)
    fun showDialogFragment(ctx: Context?, dialog: Fragment) = show(ctx, dialog)
    fun showDialogInActivity(ctx: Context?, dialog: Fragment) = show(ctx, dialog)
    fun showDialogWithManager(fm: FragmentManager, dialog: Fragment) = show(fm, dialog)
    fun showFragment(ctx: Context?, fragment: Fragment, tag: String? = null) = show(ctx, fragment, tag)
    fun showWithTag(ctx: Context?, fragment: Fragment, tag: String) = show(ctx, fragment, tag)
    fun addFragment(fm: FragmentManager, fragment: Fragment, allowStateLoss: Boolean) = show(fm, fragment, allowStateLoss)

    /** Replaces the activity's content with [fragment]; back returns to the previous content. */
    fun replace(activity: FragmentActivity, fragment: Fragment) {
        val fm = activity.supportFragmentManager
        if (fm.isStateSaved) return
        fm.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit()
    }

    fun dismiss(fragment: Fragment) {
        if (fragment is DialogFragment) {
            fragment.dismissAllowingStateLoss()
        } else if (fragment.isAdded) {
            fragment.parentFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    /** Dismisses every dialog the activity shows. */
    fun closeDialogs(activity: FragmentActivity) {
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismissAllowingStateLoss() }
    }

    private fun findActivity(ctx: Context?): FragmentActivity? {
        var c = ctx
        while (c is ContextWrapper) {
            if (c is FragmentActivity) return c
            c = c.baseContext
        }
        return null
    }
}
