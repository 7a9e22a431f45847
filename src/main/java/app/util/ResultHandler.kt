package app.util

import android.content.Intent
import androidx.fragment.app.FragmentActivity

/** Hands results that the activity itself does not handle to its fragments, which may have asked for them. */
object ResultHandler {

    fun onPermissionResult(act: FragmentActivity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        act.supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    fun handleActivityResult(act: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        act.supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
