package com.miberen.mapapp.wizard

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.dlg.PermissionRationaleDialog

/**
 * Follows the permission requests made from a rationale dialog. When such a request comes back refused for
 * good (the system will no longer ask), it offers the app settings instead.
 */
object RationaleHandler {

    private val pending = HashMap<Int, String>()

    fun register(reqCode: Int, permission: String) {
        synchronized(pending) { pending[reqCode] = permission }
    }

    /** True when [requestCode] belonged to a rationale request that was refused; the caller then stops. */
    fun handleResult(activity: FragmentActivity, requestCode: Int): Boolean {
        val permission = synchronized(pending) { pending.remove(requestCode) } ?: return false
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return false
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && !activity.isFinishing) {
            PermissionRationaleDialog().apply {
                arguments = Bundle().apply {
                    putString("permission", permission)
                    putBoolean("settings", true)
                    putInt("action", requestCode)
                }
            }.show(activity.supportFragmentManager, "dlg.rationale")
        }
        return true
    }
}
