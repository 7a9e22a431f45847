/*
 * Shows an alert that points to the Pro version, with an optional custom message. It reads the
 * "piap", "msg" and "no" arguments. The positive button has three outcomes: in piap mode it hands
 * off to the billing object's upgrade methods; otherwise it opens the upgrade screen if the app
 * has one, or falls back to the store URI. Dismissal is forwarded to the host activity when the
 * host listens for it.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import res.AppStrings
import res.AppStrings as TextRes
import ui.UpgradeScreenFragment
import app.util.ErrorLogger
import app.util.FragmentNavigator

/**
 * Show a dialog pointing to the "Pro" version.
 *
 */
class ProVersionDialog : DialogFragment() {
    private var piapMode: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Without a "msg" argument, the default Pro message string is used.
        var msg: String? = null
        val args = arguments

        if (args != null) {
            if (args.containsKey("piap")) {
                piapMode = args.getBoolean("piap")
            }
            if (args.containsKey("msg")) {
                msg = args.getString("msg")
            }
        }

        val builder = AlertDialog.Builder(activity)

        builder.setTitle(AppStrings.proVersionTitle)

        if (msg != null) {
            builder.setMessage(msg)
        } else {
            builder.setMessage(AppStrings.proVersionMessage)
        }

        // Captured while the dialog is built; requireActivity throws if the fragment is not
        // attached at that point.
        val hostActivity = requireActivity()

        builder.setPositiveButton(TextRes.positiveButton) { _, _ ->

            val services = MapAppSpecificsProvider.getInstance(activity)
            if (piapMode) {
                val billing = services.getSettings(hostActivity.application)

                // A "no" argument selects upgradeWithRequest with that request code. Both branches
                // do nothing when the settings object is not a BaseBilling.
                if (args != null && args.containsKey("no")) {
                    if (billing is BaseBilling) {
                        billing.upgradeWithRequest(hostActivity, args.getInt("no"), services.getStoreUri())
                    }
                } else {
                    if (billing is BaseBilling) {
                        billing.showUpgradeDialog(hostActivity, services.getStoreUri())
                    }
                }
            } else if (services.hasUpgradeScreen(hostActivity)) {
                FragmentNavigator.showFragment(activity, UpgradeScreenFragment())

            } else {
                openMarketUri(services.getStoreUri())
            }
        }

        return builder.create()
    }

    private fun openMarketUri(marketUri: Uri?) {
        try {
            // Failures such as no activity handling the URI are only logged, so the button press
            // ends silently.
            startActivity(Intent(Intent.ACTION_VIEW, marketUri))
        } catch (ex: Exception) {
            ErrorLogger.logException(ex)
        }

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val host = activity
        // Lets the hosting activity react to the dismissal if it implements the dismiss listener.
        if (host is DialogInterface.OnDismissListener) {
            host.onDismiss(dialog)
        }
    }

    companion object
}
