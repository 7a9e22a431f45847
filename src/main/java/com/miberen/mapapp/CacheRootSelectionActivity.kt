/*
 * Shows the cache-root dialog only on first creation, since a recreated activity already has the
 * restored dialog. A chosen folder is saved as an absolute path, with cache_selected_from_list set
 * to true.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.dlg.CacheRootDialogFragment
import java.io.File

/** Changes the map cache folder (`sdcard.cache.root`) and starts the app again with it. */
class CacheRootSelectionActivity : AppCompatActivity(), CacheRootDialogFragment.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) CacheRootDialogFragment().show(supportFragmentManager, "dlg.cache_root")
    }

    override fun onCacheRootSelected(cr: File) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString("sdcard.cache.root", cr.absolutePath)
            .putBoolean("cache_selected_from_list", true)
            .apply()
        // Relaunches the app's launch activity in a fresh task so the new folder takes effect.
        // When there is no launch intent, only finish runs.
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)) }
        finish()
    }
}
