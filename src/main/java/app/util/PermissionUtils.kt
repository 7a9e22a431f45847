package app.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.dlg.PermissionRationaleDialog as PermissionRationaleFragment
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.DimenIds
import res.AppStrings

object PermissionUtils {

    /** Marks a start-up permission check as running (`perm.req.pending`) until its result is handled. */
    fun setRequestPending(ctx: Context, pending: Boolean) {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("perm.req.pending", pending).apply()
    }

    /**
     * Get the title resource to use for a permission based request rationale dialog.
     */
    fun getPermissionTitleRes(permission: String): Int {
        // Unmapped permissions yield -1, which is not a valid resource id, so callers must check
        // for it.
        return when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> AppResourceIdsE.permLocationTitle
            Manifest.permission.READ_EXTERNAL_STORAGE -> AppResourceIdsE.permStorageTitle
            Manifest.permission.POST_NOTIFICATIONS -> AppResourceIdsE.permNotificationsTitle
            else -> -1
        }
    }

    /**
     * Get the message resource to use for the request rationale dialog.
     */
    fun getPermissionMessageRes(permission: String): Int {
        // Background location gets its own message but shares the location title.
        return when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION -> AppResourceIdsE.permLocationMessage
            Manifest.permission.READ_EXTERNAL_STORAGE -> AppResourceIdsE.permStorageMessage
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> AppResourceIdsE.permBackgroundLocationMessage
            Manifest.permission.POST_NOTIFICATIONS -> AppResourceIdsE.permNotificationsMessage
            else -> -1
        }
    }

    /**
     * Check if a permission was granted in an `onRequestPermissionResult`.
     *
     * @param searchedPermission The permission you're interested in.
     * @param permissions The permissions.
     * @param grantResults The grant results for the permissions.
     *
     * @return True: permission granted, false: not granted.
     */
    fun isPermissionGranted(searchedPermission: String, permissions: Array<String>, grantResults: IntArray): Boolean {
        // The first matching entry decides. If the permission is absent, for example because the
        // request was cancelled and the arrays are empty, the result is false. grantResults must
        // be at least as long as permissions.
        for (i in permissions.indices) {
            if (permissions[i] == searchedPermission) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }

        return false
    }

    /**
     * Opens the app settings screen.
     */
    fun openAppSettings(ctx: Context) {
        // Any failure, such as no activity handling the settings intent, is logged and shown as a
        // generic toast instead of propagating.
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The package URI comes from a string resource, not from ctx.packageName.
                data = Uri.fromParts("package", ctx.getString(AppResourceIdsE.appPackageId), null)
                // NEW_TASK lets this start from a non-Activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            ctx.startActivity(intent)
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(ctx, AppStrings.genericError, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Request the given permission or if necessary show a rationale.
     *
     * @param activity The activity to use.
     * @param permission The permission to request.
     * @param reqCode The request code.
     */
    fun requestPermissionWithRationale(activity: FragmentActivity, permission: String, reqCode: Int) {
        // When this boolean resource is true, the rationale is always shown, whatever the system
        // advises.
        if (activity.resources.getBoolean(DimenIds.dimenInset)
            || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        ) {
            val fragment = PermissionRationaleFragment()
            val args = Bundle()
            // The fragment receives the permission and the request code under these keys.
            args.putString("permission", permission)
            args.putInt("reqCode", reqCode)
            fragment.arguments = args

            FragmentNavigator.show(activity, fragment)
        } else {
            // The outcome arrives in the activity's permission result callback under reqCode.
            ActivityCompat.requestPermissions(activity, arrayOf(permission), reqCode)
        }
    }
}
