/*
 * Builds the about screen. It shows the app name, a version string with the version code, revision
 * and build text from a ResourceBundle named after the class, and an optional billing line. It
 * also has buttons to the privacy policy and software licenses. A companion init block loads the
 * bundle once per process and sets versionName and buildNumber, keeping null and -1 when loading
 * fails. The options menu adds a system check entry, whose icon follows a stored preference, and a
 * device info entry. The same device info dialog, with logcat output, also opens on every seventh
 * tap of the logo.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import common.CommonStrings
import app.util.StringUtils as StringResolver
import app.util.DeviceInfo
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.waypoint.ui.InfoFragment
import java.io.ByteArrayOutputStream
import java.util.MissingResourceException
import java.util.ResourceBundle

class AboutActivity : BaseActivity() {

    companion object {
        /**
         * Path, relative to this class, of the ciphered resource holding version name and build number.
         */
        private val resourcePath: String? = null
        /**
         * Null when the bundle lookup fails; getBundleString then returns the not-available string
         * for every key.
         */
        private var bundle: ResourceBundle? = null

        private val versionName: String?
        private val buildNumber: Long

        init {
            var vn: String? = null
            var bv: Long = -1
            try {
                bundle = ResourceBundle.getBundle(AboutActivity::class.java.name)
                resourcePath?.let { resourcePath ->
                    val cipher = StreamCipher.getInstance()
                    val bos = ByteArrayOutputStream()
                    cipher.transform(
                        AboutActivity::class.java.getResourceAsStream(resourcePath),
                        bos
                    )
                    val content = bos.toString("utf-8")
                    val lines = content.split("\n")
                    val paramsLines = lines.dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (paramsLines.size > 1) {
                        vn = paramsLines[0]
                        bv = paramsLines[1].toLong()
                    }
                }

            } catch (e: Exception) {
                // Any failure, including a missing bundle, is logged rather than thrown, so class
                // initialization still completes with the default values.
                ErrorLogger.logException(e)
            }

            versionName = vn
            buildNumber = bv
        }
    }

    /**
     * For version code 57, this produces something like "<version label> : 2.3.1 (57)"; the
     * parenthesised code is left out when getVersionCode returns -1.
     */
    private fun buildVersionString(ctx: Context): String {
        val sb = StringBuilder(getString(AppRes.AppStrings.version) + " : " + MapAppUtils.getVersionName(ctx))
        val vc = MapAppUtils.getVersionCode(ctx)
        if (vc != -1) {
            sb.append(" (${vc})")
        }
        return sb.toString()
    }

    private fun showDebugInfoDialog(showWithLogcatLog: Boolean) {
        val deviceInfo = DeviceInfo.describe(this, showWithLogcatLog)
        // The device info arrives as a label list and a value list, which are passed to
        // InfoFragment under the keys labels and values.
        val fragment = InfoFragment().apply {
            arguments = Bundle().apply {
                putStringArrayList("labels", deviceInfo.first as ArrayList<String>)
                putStringArrayList("values", deviceInfo.second as ArrayList<String>)
            }
        }
        FragmentNavigator.showDialog(this, fragment)
    }

    /**
     * Returns the bundle's value for the key. A missing or null entry falls back to the key
     * itself, and a missing bundle falls back to the not-available string.
     */
    private fun getBundleString(key: String): String {
        val b = bundle ?: return StringResolver.getString(this, AppRes.AppStrings.notAvailable)
        return try {
            b.getString(key) ?: key
        } catch (e: MissingResourceException) {
            key
        }
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        // Plays the exit animation for this activity as it closes, with no enter animation for the
        // screen shown next.
        overridePendingTransition(0, AppRes.AnimResources.activityExit)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(AppResourceIdsA.activityAbout)

        val tvAppName = findViewById<TextView>(ResourceIds.tvAppName)
        val tvAppVersion = findViewById<TextView>(ResourceIds.tvAppVersion)
        val tvSvnRevision = findViewById<TextView>(ResourceIds.tvRevision)
        val tvCompileDate = findViewById<TextView>(ResourceIds.tvCompileDate)

        val ivAppLogo = findViewById<ImageView>(ResourceIds.ivAppLogo)
        ivAppLogo.setOnClickListener(object : View.OnClickListener {
            // Counts taps for the lifetime of this listener; taps 7, 14, 21 and so on open the
            // debug dialog including the logcat log.
            private var clickCount = 0

            override fun onClick(v: View) {
                clickCount++
                if (clickCount % 7 == 0) {
                    showDebugInfoDialog(true)
                }
            }
        })

        tvAppName.setText(CommonStrings.appName)
        tvAppVersion.text = buildVersionString(applicationContext)
        val revTxt = "${getString(AppResourceIdsE.revision)}: ${getBundleString("revision")}"
        tvSvnRevision.text = revTxt
        (versionName?: "Build   : ${getBundleString("build")}").also {
            tvCompileDate.text = it
        }

        findViewById<Button>(ResourceIds.btPrivacyPolicy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyFragmentActivity::class.java))
        }
        findViewById<Button>(ResourceIds.btSoftwareLicenses).setOnClickListener {
            startActivity(Intent(this, SoftwareLicensesFragmentActivity::class.java))
        }

        val billingInfoTextView = findViewById<TextView>(ResourceIds.tvBillingInfo)
        MapAppSpecificsProvider.getInstance(this).getSettings(application).let {
            // The billing line keeps its layout visibility unless the settings object is a
            // BaseBilling.
            if (it is BaseBilling) {
                billingInfoTextView.text = it.getBillingInfo(this)
                billingInfoTextView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids Menu.FIRST + 15 and + 16 must match the cases in onOptionsItemSelected and the
        // lookup in onPrepareOptionsMenu.
        menu.add(0, Menu.FIRST + 15, 0, CommonStrings.systemCheck)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, Menu.FIRST + 16, 0, AppResourceIdsE.deviceInfo)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            Menu.FIRST + 15 -> {
                val intent = Intent(this, SystemCheckActivity::class.java)
                this.startActivity(intent)
                true
            }

            Menu.FIRST + 16 -> {
                showDebugInfoDialog(false)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A missing preference counts as not passed, so the warning icon shows until the
        // preference is stored as true.
        val allPassed = prefs.getBoolean("all_syschecks_passed", false)

        menu.findItem(Menu.FIRST + 15)?.setIcon(
            if (allPassed) MapAppDrawableIds.sysCheckOk else MapAppDrawableIds.sysCheckWarning
        )
        return super.onPrepareOptionsMenu(menu)
    }
}
