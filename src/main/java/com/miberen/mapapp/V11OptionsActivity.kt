/*
 * Hosts the options preference screen and drives a multi-step change of the tile cache root. A
 * folder comes either from FileBrowseActivity, through onActivityResult, or from
 * CacheRootDialogFragment, through onCacheRootSelected, and is held in cacheDir. On API 19+ an
 * inaccessible folder first gets a permission rationale dialog. The path then goes to a
 * confirmation MessageDialog, then to saveCacheRoot, which stores it and offers a restart through
 * ProcessPhoenix. Dialog answers arrive as action codes in onDialogPositive, which moves to the
 * next step. The options menu also opens the system check and app settings and requests the
 * storage permission.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.dlg.CacheRootDialogFragment
import app.waypoint.ui.MessageDialog
import com.miberen.mapapp.dlg.PermissionRationaleDialog
import com.miberen.mapapp.prefs.BasePrefsActivity
import app.util.PermissionUtils
import com.miberen.mapapp.util.FileBrowseActivity
import app.util.FileUtils as FileUtil
import app.util.Logger as LogUtil
import com.miberen.mapapp.util.ProcessPhoenix
import app.util.StorageUtils as ThumbnailUtil
import java.io.File
import java.net.URI
import java.net.URISyntaxException

class V11OptionsActivity : BasePrefsActivity(V11OptionsFragment()), CacheRootDialogFragment.Listener, MessageDialog.DialogListener {

    private lateinit var helper: ActivityHelper
    /**
     * Candidate cache root shared by the picker, confirmation, save and restart steps; it is kept
     * in the instance state under "cache.dir" so a recreated activity can still finish the flow.
     */
    private var cacheDir: File? = null

    /**
     * Reads the store exposed by the fragment tagged "pref_frag", which is the same store the
     * reset under item 1 clears.
     */
    private fun getPrefs(): SharedPreferences {
        val frag = supportFragmentManager.findFragmentByTag("pref_frag") as V11OptionsFragment
        return frag.getSharedPreferences()
    }

    /**
     * Needs cacheDir set; it is reached only after the picker result, onCacheRootSelected or
     * onCreate has assigned it. The write uses apply, so it is asynchronous, and the method ends
     * by showing the ACTION_RESTART_APP dialog.
     */
    private fun saveCacheRoot() {
        val frag = supportFragmentManager.findFragmentByTag("pref_frag") as V11OptionsFragment
        val prefs = frag.getSharedPreferences()
        prefs.edit().apply {
            putString("sdcard.cache.root", cacheDir!!.absolutePath)
            apply()
        }

        Toast.makeText(this, cacheDir!!.absolutePath, Toast.LENGTH_SHORT).show()

        showRestartDialog()
    }

    /**
     * Any dialog still tagged "dlg" is removed in its own committed transaction before the new one
     * is shown under the same tag, so these message dialogs replace rather than stack.
     */
    private fun showDialog(frag: DialogFragment) {
        val fm = supportFragmentManager
        val ta = fm.beginTransaction()
        val prev = fm.findFragmentByTag("dlg")
        if (prev != null) {
            ta.remove(prev).commit()
        }
        frag.show(fm, "dlg")
    }

    private fun showCachePathDialog() {
        val f = MessageDialog()
        val args = Bundle()
        // With no cacheDir the message argument is left out; the ACTION_CACHE_PATH code routes a
        // positive answer to saveCacheRoot.
        cacheDir?.let {
            args.putString("msg", getString(R.string.cache_root_change_msg, it.absolutePath))
        }
        args.putString("bt.pos.txt", getString(R.string.change_cache_root))
        args.putInt("action", ACTION_CACHE_PATH)
        f.arguments = args

        showDialog(f)
    }

    @SuppressLint("NewApi")
    fun showSelectCacheDialog() {
        val f = CacheRootDialogFragment()
        val args = Bundle()
        args.putBoolean("cancel", true)
        args.putBoolean("show_no_automatic", true)
        args.putBoolean("allow_select_current", false)
        f.arguments = args
        f.show(supportFragmentManager, "dialog")
    }

    fun showRestartDialog() {
        val f = MessageDialog()
        val args = Bundle()
        args.putString("msg", getString(R.string.restart_required_msg))
        args.putString("bt.pos.txt", getString(R.string.restart_now))
        args.putString("bt.neg.txt", getString(R.string.later))
        args.putInt("action", ACTION_RESTART_APP)
        f.arguments = args

        showDialog(f)
    }

    /**
     * The picker starts at the current cache root, and its result comes back to onActivityResult
     * under REQUEST_CODE_FILE_BROWSER_ID.
     */
    fun startFolderPicker(currentCachePath: String) {
        val intent = Intent(this@V11OptionsActivity, FileBrowseActivity::class.java)
        intent.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        intent.putExtra("start.dir", currentCachePath)
        intent.putExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 2)
        intent.putExtra("com.miberen.filebrowser.TITLETEXT", getString(R.string.select_cache_root))
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(R.string.select_cache_root_hint))
        startActivityForResult(intent, REQUEST_CODE_FILE_BROWSER_ID)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Canceled results are dropped for every request code, including the dialog action codes
        // handled below.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            REQUEST_CODE_FILE_BROWSER_ID -> {
                if (data == null) return

                val fileUri = data.data ?: return

                try {
                    // A malformed URI string raises URISyntaxException, which is logged and ends
                    // the flow without any dialog.
                    val f = File(URI(fileUri.toString()))
                    // Set before the accessibility check so that the rationale path, which later
                    // calls showCachePathDialog, still has the path.
                    cacheDir = f
                    var show = true
                    // check if permissions in Android 4.4+ are needed
                    if (Build.VERSION.SDK_INT >= 19) {
                        // check if the selected dir is read and writeable without permission
                        if (!FileUtil.isAccessible(f)) {
                            show = false
                            // An inaccessible folder gets the rationale dialog instead of the
                            // confirmation. A positive answer there leads to the path
                            // confirmation.
                            val prd = PermissionRationaleDialog()
                            val args = Bundle()
                            args.putString("path", f.absolutePath)
                            args.putInt("action", ACTION_PERMISSION_RATIONALE)
                            prd.arguments = args

                            val fm = supportFragmentManager
                            val ta = fm.beginTransaction()
                            val prev = fm.findFragmentByTag("dialog")
                            if (prev != null) {
                                ta.remove(prev)
                            }

                            // Shown under the "dialog" tag shared with CacheRootDialogFragment,
                            // replacing any earlier dialog with that tag in the same transaction.
                            prd.show(ta, "dialog")
                        }
                    }

                    if (show) showCachePathDialog()
                } catch (e: URISyntaxException) {
                    LogUtil.logException(e)
                }
            }

            ACTION_CACHE_PATH -> saveCacheRoot()

            ACTION_RESTART_APP -> ProcessPhoenix.triggerRebirth(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = ActivityHelper(this)
        savedInstanceState?.getString("cache.dir")?.let { cacheDir = File(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cacheDir?.let { outState.putString("cache.dir", it.absolutePath) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menu.add(0, 5, 0, R.string.system_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 6, 0, R.string.app_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Below API 23 the storage permission is granted at install, so item 7 is never added
        // there.
        if (Build.VERSION.SDK_INT < 23) return true

        val hasPermission = ContextCompat.checkSelfPermission(
                this@V11OptionsActivity,
                "android.permission.WRITE_EXTERNAL_STORAGE"
        ) == PackageManager.PERMISSION_GRANTED

        if (hasPermission) return true

        menu.add(0, 7, 0, "Request write external storage permission").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            1 -> {
                val prefs = getPrefs()
                val editor = prefs.edit()
                editor.clear()
                editor.apply()
                // After clearing every key, passing true makes setDefaultValues write the XML
                // defaults again even if it has run before.
                PreferenceManager.setDefaultValues(this@V11OptionsActivity, R.xml.preferences, true)
                true
            }

            4 -> {
                val current = MapAppUtils.getCacheRootDir(this).absolutePath
                startFolderPicker(current)
                true
            }
            5 -> {
                startActivity(Intent(this@V11OptionsActivity, SystemCheckActivity::class.java))
                true
            }

            6 -> {
                PermissionUtils.openAppSettings(this)
                true
            }

            7 -> {
                ActivityCompat.requestPermissions(
                        this@V11OptionsActivity,
                        arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                        7
                )
                true
            }

            8 -> {
                val thumbFiles = ThumbnailUtil.getThumbnailDir(this).listFiles()
                // The toast counts every listed file, whether or not its delete succeeded.
                thumbFiles.forEach { it.delete() }
                Toast.makeText(this, "${thumbFiles.size} thumbs deleted", Toast.LENGTH_SHORT).show()
                true
            }
            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val syscheckPassed = prefs.getBoolean("all_syschecks_passed", false)
        // Item 5 exists once onCreateOptionsMenu has run. Its icon follows the stored
        // all_syschecks_passed flag.
        val item = menu.findItem(5)
        if (item != null) {
            item.setIcon(if (syscheckPassed) R.drawable.ic_syscheck_passed else R.drawable.ic_syscheck_failed)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked; request code 7 matches the menu item id that
        // asked for it.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 7) {
                Toast.makeText(this, "Write external permission granted.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding the menu on each resume rechecks the storage permission and refreshes the
        // system-check icon. After a grant from the settings screen, item 7 is no longer added.
        invalidateOptionsMenu()
    }

    override fun onCacheRootSelected(cacheRoot: File) {
        cacheDir = cacheRoot
        showCachePathDialog()
    }

    override fun onDialogResult(action: Int, result: Intent?) {
    }

    override fun onDialogPositive(action: Int, result: Intent?) {
        when (action) {
            // Each positive answer moves to the next step. The rationale leads to the
            // confirmation, the confirmation to saving, and the restart prompt to triggerRebirth.
            ACTION_RESTART_APP -> ProcessPhoenix.triggerRebirth(this)

            ACTION_CACHE_PATH -> saveCacheRoot()

            ACTION_PERMISSION_RATIONALE -> showCachePathDialog()
        }
    }

    override fun onDialogNegative(action: Int) {}
    override fun onDialogCancel(action: Int) {}

    companion object {

        /**
         * Request and action codes both arrive in onActivityResult's requestCode, so their values
         * are kept distinct.
         */
        private const val REQUEST_CODE_FILE_BROWSER_ID = 22

        private const val ACTION_CACHE_PATH = 23
        private const val ACTION_RESTART_APP = 24

        private const val ACTION_PERMISSION_RATIONALE = 124
    }
}
