/*
 * Builds the text and the positive action of a permission explanation from its arguments. message
 * prefers a text the base class returns, then the settings text, then a text chosen by permission
 * name. onPositive checks in the same order. It opens the app's system settings, or registers the
 * request code with RationaleHandler and requests the permission, or reports to the listener.
 */
package com.miberen.mapapp.dlg

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import app.waypoint.ui.MessageDialog
import com.miberen.mapapp.R
import com.miberen.mapapp.wizard.RationaleHandler

/**
 * Explains why a permission or storage access is needed. With the argument `permission` (and `reqCode`) the
 * positive button requests it; with `settings` it opens the app's system settings; otherwise the host gets
 * [MessageDialog.DialogListener.onPermissionDialogResult]. `path` names the storage folder in the message.
 */
class PermissionRationaleDialog : MessageDialog() {

    private val permission: String? get() = args.getString("permission")

    override fun title(ctx: Context): CharSequence = args.getString("title") ?: ctx.getString(R.string.dlg_perm_title)

    override fun message(ctx: Context): CharSequence {
        // A non-null message from the base class wins over every text chosen here.
        super.message(ctx)?.let { return it }
        if (args.getBoolean("settings")) return ctx.getString(R.string.dlg_perm_settings)
        return when (permission) {
            // No permission counts as storage, so a storage dialog needs only "path"; without it
            // the cache folder text is used.
            null, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                ctx.getString(R.string.dlg_perm_storage, args.getString("path") ?: ctx.getString(R.string.dlg_cache_folder))
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> ctx.getString(R.string.dlg_perm_location)
            Manifest.permission.POST_NOTIFICATIONS -> ctx.getString(R.string.dlg_perm_notifications)
            else -> ctx.getString(R.string.dlg_perm_generic, permission)
        }
    }

    override fun onPositive(l: DialogListener, a: Int, d: Intent?) {
        val act = requireActivity()
        val perm = permission
        when {
            args.getBoolean("settings") -> startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.packageName, null))
            )
            perm != null -> {
                // With no "reqCode" argument, the value a is used as the request code.
                val reqCode = args.getInt("reqCode", a)
                // Registered before requestPermissions is called.
                RationaleHandler.register(reqCode, perm)
                ActivityCompat.requestPermissions(act, arrayOf(perm), reqCode)
            }
            else -> {
                // The listener gets onPermissionDialogResult first, then onDialogPositive, with
                // the same values.
                l.onPermissionDialogResult(a, d)
                l.onDialogPositive(a, d)
            }
        }
    }
}
