/*
 * Shows a grid of startup checks and runs each one in turn, showing each result as it comes in and
 * letting the user fix a failed check by tapping it. initChecks builds the list of checks,
 * onResume wraps it in a new CheckListAdapter and calls runChecks, and onPause cancels the running
 * job. runChecks runs the checks off the main thread, redraws the grid after each one, then clears
 * the running flag, shows a snackbar if anything failed and stores whether everything passed.
 * While running is true, taps on the grid and the rerun menu item do nothing. The nested check
 * classes each set a status and a detailsMsg, and most of them open a settings screen, a
 * permission request or a dialog as their fix.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.miberen.mapapp.util.ProcessPhoenix
import com.miberen.mapapp.AbstractCheck as BaseSystemCheck
import com.miberen.mapapp.PrerequisiteCheck.CheckStatus
import com.miberen.mapapp.PrerequisiteCheck.CheckText
import com.google.android.material.snackbar.Snackbar

import common.R as CommonR
import core.R as CoreR
import app.waypoint.ui.MessageDialog

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import app.util.BatteryOptimizationUtils
import app.util.DateTimeFormatHelper.Companion as DateTimeUtils
import app.util.FileUtils
import app.util.FragmentNavigator
import app.util.LocationProvider
import app.util.Logger
import app.util.NetworkUtils
import app.util.PermissionUtils
import util.ReportBuilder

/**
 * Activity drives checks.
 *
 */
class SystemCheckActivity : BaseActivity(), Refreshable {

    private lateinit var root: View
    private lateinit var gridView: GridView
    private lateinit var viewFlipper: ViewFlipper
    /**
     * Rebuilt by initChecks on every rerun; onResume and the rerun menu item wrap it in a new
     * adapter.
     */
    private lateinit var systemChecksArray: Array<PrerequisiteCheck>
    /**
     * Starts as true so that taps and the rerun item stay disabled until the first run finishes;
     * runChecks sets it back to true at the start of each run.
     */
    private var running = true
    /**
     * The coroutine from the latest runChecks call; runChecks and onPause use it to cancel that
     * run.
     */
    private var checksJob: Job? = null

    /**
     * Reads the checks from the grid's adapter, not from systemChecksArray, so the report lists
     * exactly what is on screen, in the same order.
     */
    private fun buildReport(): String {
        val rb = ReportBuilder()
        val title = getString(CoreR.string.app_name) + " Report"
        rb.addTitle(title)
        rb.addLine(DateTimeUtils.formatTime(System.currentTimeMillis()))
        rb.addLine("${Build.DEVICE} (${Build.VERSION.SDK_INT})")
        rb.addLine("")

        val cnt = gridView.adapter.count
        for (index in 0 until cnt) {
            val check = gridView.adapter.getItem(index) as BaseSystemCheck
            rb.addIndentedLine("${check.label.getReportText()} : ${check.passed}", 2)
            // If a check has no detailsMsg, its getDetails text is used instead.
            rb.addLine(check.detailsMsg?.getReportText() ?: check.getDetails(applicationContext))
            rb.addLine("")
        }
        return rb.toString()
    }

    /**
     * The order checks are added here is the order they run and appear in the grid.
     */
    private fun initChecks() {
        val isLicensed = MapAppUtils.isLicensed(application)

        val checks = ArrayList<PrerequisiteCheck>()
        checks.add(NetworkCheck(this))
        checks.add(CacheRootPathCheck(this))
        checks.add(StorageSpaceCheck(this))
        checks.add(LocationAccessCheck(this))

        // Only on API 29 and up, where background location is a separate permission.
        if (Build.VERSION.SDK_INT >= 29) {
            checks.add(BackgroundLocationCheck(this))
        }
        checks.add(BatteryOptimizationCheck(this))

        checks.add(MapProviderCheck(this))
        // Only on API 33 and up, where posting notifications needs a runtime permission.
        if (Build.VERSION.SDK_INT >= 33) {
            checks.add(NotificationPermissionCheck(this))
        }

        val appProps = MapAppSpecificsProvider.getInstance(applicationContext)

        val vendorChecks = appProps.getStartupChecks(application)
        // A null or empty vendor list adds nothing; vendor checks that need the pro version are
        // added only when the app is licensed.
        if (!vendorChecks.isNullOrEmpty()) {
            for (check in vendorChecks) {
                if (!check.needsProVersion) {
                    checks.add(check)
                } else if (isLicensed) {
                    checks.add(check)
                }
            }
        }

        // Online state is read once, when the list is built; if the device is offline then, the
        // server and time checks are left out until the next rerun.
        if (NetworkUtils.isOnline(this)) {
            checks.add(MapServerCheck(this))
            checks.add(SystemTimeCheck(this))
        }
        checks.add(CityDatabaseCheck(this))

        systemChecksArray = checks.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.syscheck_main)

        root = findViewById(R.id.root)

        viewFlipper = findViewById(R.id.vflipper)
        // The flipper starts on child 1 here; onResume switches it to child 0.
        viewFlipper.displayedChild = 1

        gridView = findViewById(android.R.id.list)
        gridView.setEmptyView(findViewById(R.id.empty_view))

        initChecks()

        // Taps are ignored while a run is in progress and on checks that passed; a failed check
        // gets the cache root dir for its resolve action.
        gridView.setOnItemClickListener { _, _, position, _ ->
            if (!running) {
                val check = gridView.getItemAtPosition(position) as BaseSystemCheck
                if (!check.passed) {
                    check.startResolveAction(this, MapAppUtils.getCacheRootDir(this))
                }
            }

        }

        // Each grid item animates in; the 0.2 delays set how far column and row starts are spread
        // apart.
        val anim = AnimationUtils.loadAnimation(this@SystemCheckActivity, CommonR.anim.grid_item)
        val gridAnim = GridLayoutAnimationController(anim, 0.2f, 0.2f)
        gridView.layoutAnimation = gridAnim
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item ids 1 to 4 given here are the ones onOptionsItemSelected and
        // onPrepareOptionsMenu match on.
        menu.add(0, 1, 0, R.string.location_provider_diagnostics)
        menu.add(0, 2, 0, R.string.syscheck_rerun)
        menu.add(0, 3, 0, R.string.syscheck_report)
        menu.add(0, 4, 0, R.string.syscheck_speed_test)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                val intent = Intent(this, ALocationProviderDiagnosticsActivity::class.java)
                startActivity(intent)
                true
            }
            // Rerun builds new check objects and a new adapter before running, so no state is
            // carried over from the previous check instances.
            2 -> {
                initChecks()
                gridView.adapter = CheckListAdapter(baseContext, layoutInflater, systemChecksArray)
                runChecks(*systemChecksArray)
                true
            }
            // The report is shown as a MessageDialog with a fixed title and the buildReport text
            // as its message.
            3 -> {
                val report = buildReport()
                val frag = MessageDialog()
                val args = Bundle()
                args.putString("title", "MD " + "Report")
                args.putString("msg", report)
                frag.arguments = args
                FragmentNavigator.showDialog(this, frag)
                true
            }
            4 -> {
                val intent = Intent(this, SDCardSpeedTestFragmentActivity::class.java)
                // The speed test gets the cache root directory as a file Uri in the "pUri" extra.
                intent.putExtra("pUri", Uri.fromFile(MapAppUtils.getCacheRootDir(baseContext)))
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Rerun stays disabled while checks run; runChecks calls invalidateOptionsMenu when a run
        // ends so this is evaluated again.
        menu.findItem(2)?.also { it.isEnabled = !running }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 47156, which BackgroundLocationCheck uses, is handled here; a denial
        // sends the user to the app settings. Requests with code 123 reach only the super call. An
        // empty result array, as when the dialog is dismissed, gives null and does nothing.
        if (requestCode == 47156 && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
            PermissionUtils.openAppSettings(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()

        // A new adapter on every resume redraws the grid and replays the layout animation before
        // checks run again, so results reflect any change made in settings screens opened by
        // resolve actions.
        gridView.adapter = CheckListAdapter(baseContext, layoutInflater, systemChecksArray)
        viewFlipper.displayedChild = 0

        runChecks(*systemChecksArray)
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops the run at its next suspension point, such as the per-check switch
        // to the main thread, so no grid redraws happen after the activity is paused.
        checksJob?.cancel()
    }

    /**
     * Runs the checks on a background thread and updates the UI while running and when finished.
     */
    private fun runChecks(vararg checks: PrerequisiteCheck) {
        val cacheDir = MapAppUtils.getCacheRootDir(this)

        // The previous job is taken before the new one is launched; the new coroutine cancels it
        // and waits for it to end, so two runs never update the grid or the counts at the same
        // time.
        val previous = checksJob
        checksJob = CoroutineScope(Dispatchers.Main).launch {
            previous?.cancelAndJoin()
            val result = withContext(Dispatchers.IO) {
                // Set inside the coroutine, so a run that is still waiting for the previous job
                // leaves the flag as that job left it.
                running = true

                var passCnt = 0
                var failCnt = 0

                // Ok and Warn both count as a pass; any other status counts as a failure. For
                // example, 4 Ok, 1 Warn and 1 Error give the pair (5, 1).
                for (check in checks) {
                    when (check.runCheck(this@SystemCheckActivity, cacheDir)) {
                        PrerequisiteCheck.CheckStatus.Ok,
                        PrerequisiteCheck.CheckStatus.Warn -> {
                            passCnt++
                        }
                        else -> {
                            failCnt++
                        }
                    }
                    // The grid is redrawn on the main thread after each check, so each result
                    // shows up as soon as that check finishes.
                    withContext(Dispatchers.Main) {
                        gridView.invalidateViews()
                    }
                }

                Pair(passCnt, failCnt)
            }

            // Back on the main thread: taps are allowed again, the grid gets its final redraw and
            // the menu is rebuilt so rerun is enabled.
            running = false
            gridView.invalidateViews()
            invalidateOptionsMenu()

            // Only failures clear success; warnings alone still store true.
            var success = true
            if (result.second > 0) {
                success = false
                Snackbar.make(root, CoreR.string.syscheck_failed, Snackbar.LENGTH_LONG)
                    .setAction(android.R.string.ok) { }.show()
            }

            // Written after every completed run; a run cancelled by onPause or a new runChecks
            // call never reaches this point.
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .putBoolean("all_syschecks_passed", success)
                .apply()
        }
    }

    /**
     * Refreshing here does not re-run checks; it asks the user to restart the whole app, and the
     * positive button restarts the process through ProcessPhoenix.
     */
    override fun refresh() {
        AlertDialog.Builder(this).also { b ->
            b.setMessage(R.string.restart_required_msg)
            b.setPositiveButton(R.string.restart) { _, _ ->
                ProcessPhoenix.triggerRebirth(applicationContext)
            }
            b.setNegativeButton(android.R.string.ok, null)
        }.create().show()
    }

    // item views are inflated in getView, so no layout resource is passed
    private class CheckListAdapter(
            ctx: Context,
            private val inflater: LayoutInflater,
            items: Array<PrerequisiteCheck>
    ) : ArrayAdapter<PrerequisiteCheck>(ctx, -1, items) {

        /**
         * Every row can be clicked, whatever its state; the click listener decides whether
         * anything happens.
         */
        override fun isEnabled(position: Int): Boolean {
            return true
        }

        /**
         * Uses the view-holder pattern: a new row is inflated only when convertView is null, and
         * its child views are found once and kept in the tag.
         */
        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_2, parent, false)
                holder = ViewHolder()
                holder.tvLabel = view!!.findViewById<View>(R.id.label) as TextView
                holder.tvTook = view.findViewById<View>(R.id.details) as TextView
                holder.viewswitcher = view.findViewById(R.id.switcher)
                holder.viewIcon = view.findViewById(R.id.icon)

                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            // The label is always set; the switcher, colour, icon and details are set only when
            // the check is not in progress, so a running check's row changes only its label.
            getItem(i)?.also { check ->
                holder.tvLabel.text = check.getLabel(context)

                if (!check.inProgress) {
                    holder.viewswitcher.displayedChild = 1

                    if (check.passed) {
                        holder.tvLabel.setTextColor(passColor)
                        holder.viewIcon.setBackgroundResource(check.getCheckIconResource(true))
                    } else {
                        holder.tvLabel.setTextColor(errorColor)
                        holder.viewIcon.setBackgroundResource(check.getCheckIconResource(false))
                    }
                    holder.tvTook.text = check.getDetails(context)
                }
            }

            return view
        }
    }

    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvTook: TextView
        lateinit var viewswitcher: ViewSwitcher
        lateinit var viewIcon: View
    }

    /**
     * ARGB colours for passed and failed rows.
     */
    companion object {
        private val passColor = Color.parseColor("#ff689f38")
        private val errorColor = Color.parseColor("#ffd55027")
        private val infoColor = Color.parseColor("#ff2750d5")
    }

    /**
     * Fails if the cache root directory is missing or not writable; otherwise passes and shows its
     * path.
     */
    private class CacheRootPathCheck(ctx: Context) :
        BaseSystemCheck(
            ctx,
            CheckText(ctx.getString(R.string.cache_root), "Cache Root Path")
        ) {

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
            val baseCtx = activity.applicationContext

            // The existence test comes first, so a missing directory is reported as not existing
            // rather than not writable.
            return if (!cacheRootDir.exists()) {
                detailsMsg = CheckText(
                    baseCtx.getString(R.string.dir_not_existing, cacheRootDir.absolutePath),
                    "Not existing: ${cacheRootDir.absolutePath}"
                )
                PrerequisiteCheck.CheckStatus.Error
            } else if (!FileUtils.isWritable(cacheRootDir)) {
                detailsMsg = CheckText(
                        baseCtx.getString(CommonR.string.not_writable),
                        "Not writable: ${cacheRootDir.absolutePath}"
                )
                PrerequisiteCheck.CheckStatus.Error
            } else {
                detailsMsg = CheckText(cacheRootDir.absolutePath)
                PrerequisiteCheck.CheckStatus.Ok
            }
        }

        /**
         * Its fix always opens the cache root selection screen, whatever the failure was.
         */
        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(ctx, CacheRootSelectionActivity::class.java))
        }

    }

    /**
     * Checks in order that a location provider is on, that location permission is granted and, on
     * API 29 and up, that background location is granted; the first failure stops the check.
     */
    private class LocationAccessCheck(ctx: Activity) :
            BaseSystemCheck(
                    ctx.applicationContext,
                    CheckText(ctx.getString(CommonR.string.location), "Location Access")
            ) {

        /**
         * Set to false only by the permission branches, so a disabled provider leaves it true and
         * the fix opens location settings instead of asking for permissions.
         */
        private var hasPermissions = true

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
            // Reset at the start of each run so a result from an earlier run does not change which
            // fix is offered.
            hasPermissions = true
            // check for at least one enabled location provider
            if (!TrackingActions.isLocationProviderEnabled(activity)) {
                detailsMsg = CheckText(
                        activity.getString(R.string.location_providers_disabled) + "\n" + activity.getString(R.string.location_providers_disabled_msg),
                        "no location provider enabled"
                )
                return PrerequisiteCheck.CheckStatus.Error
            } else if (!TrackingActions.hasLocationPermission(activity)) {
                detailsMsg = CheckText(
                        activity.getString(R.string.location_permission_missing) + "\n" + activity.getString(R.string.location_permission_missing_msg),
                        "no location access permission"
                )
                hasPermissions = false
                return PrerequisiteCheck.CheckStatus.Error
            } else if (Build.VERSION.SDK_INT >= 29) {
                val perm = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                    detailsMsg = CheckText(activity.getString(R.string.background_location_permission_missing))
                    hasPermissions = false
                    return PrerequisiteCheck.CheckStatus.Error
                }
            }

            // On success the details show the last known location, formatted with the default
            // coordinate format, or a plain success message if there is none.
            val lastLoc = LocationProvider.getLastKnownLocation(activity)
            detailsMsg = if (lastLoc != null) {
                val formatter = CoordFormatFactory.formatterFromDefaults(activity)
                CheckText(formatter.formatLocationWithType(activity, lastLoc))
            } else {
                val infoMsg = activity.getString(CommonR.string.success)
                CheckText(infoMsg, "Success")
            }
            return PrerequisiteCheck.CheckStatus.Ok
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (!hasPermissions) {
                // On Android Q (API 29) and up, fine and background location are requested
                // together; older versions ask for fine location only.
                ActivityCompat.requestPermissions(ctx,
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                    } else {
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                    123
                )
            } else {
                // If no activity handles the location settings intent, the exception message is
                // shown as a toast instead.
                try {
                    ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (e: Exception) {
                    Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Passes only if a map provider is returned; a null provider fails with no detailsMsg set, and
     * an exception fails with its message as the details.
     */
    private class MapProviderCheck(ctx: Context) : BaseSystemCheck(
            ctx, CheckText(ctx.getString(R.string.map_provider)
        )
    ) {
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
            try {
                val providerApp = MapAppSpecificsProvider.getInstance(activity.baseContext)
                val mapProvider = providerApp.getMapProvider(activity.baseContext)

                return if (mapProvider == null) {
                    PrerequisiteCheck.CheckStatus.Error
                } else {
                    PrerequisiteCheck.CheckStatus.Ok
                }
            } catch (e: Exception) {
                Logger.logException(e)
                // Falls back from the localized message to the plain message to a generic
                // unknown-error string.
                detailsMsg = CheckText(e.localizedMessage
                        ?: e.message ?: activity.getString(CommonR.string.unknown_error))
            }
            return PrerequisiteCheck.CheckStatus.Error
        }
    }

    private class CityDatabaseCheck(ctx: Context) : BaseSystemCheck (
        ctx, CheckText(ctx.getString(R.string.cities_database))
    ) {
        /**
         * Passes when the cities database has at least one entry; the details always start as the
         * plural-formatted entry count.
         */
        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
            val baseCtx = activity.applicationContext

            val entryCnt = CitiesDatabase[activity.applicationContext].getCityCount()
            // The count is a Long; it is cut to Int only to choose the plural form, and the full
            // value is used as the format argument.
            val label = baseCtx.resources.getQuantityString(R.plurals.cities_count, entryCnt.toInt(), entryCnt)
            detailsMsg = CheckText(label)

            return if (entryCnt > 0L) {
                PrerequisiteCheck.CheckStatus.Ok
            } else {
                // On an empty database, tries to open the bundled cities.db asset; if that fails,
                // the count text is replaced with a missing-asset message. The status is Error
                // either way.
                try {
                    baseCtx.assets.open("cities.db").close()
                } catch (e: Exception) {
                    detailsMsg = CheckText("Asset cities.db does not exist!")
                }
                CheckStatus.Error
            }
        }
    }

    /**
     * Asks the map server for the "osm" layer and passes only if the reply parses as JSON that
     * isResultOk accepts.
     */
    private class MapServerCheck(ctx: Context) : BaseSystemCheck(ctx,
        CheckText(ctx.getString(CoreR.string.map_server_connection), "Mapserver connection")) {

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            try {
                val baseCtx = activity.applicationContext
                val url = MapServerClient.buildLayerUrl(baseCtx, "osm")
                val data = MapServerClient.fetchText(activity, url)

                // A null reply, a JSON parse failure or any other exception all end in Error.
                if (data != null) {
                    val json = JSONObject(data)
                    return if (MapServerClient.isResultOk(json)) PrerequisiteCheck.CheckStatus.Ok else PrerequisiteCheck.CheckStatus.Error
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
            return PrerequisiteCheck.CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }

    }

    /**
     * Passes when NetworkUtils reports the device online; the fix opens the wireless settings
     * screen.
     */
    private class NetworkCheck(ctx: Context) :
            BaseSystemCheck(ctx, CheckText(ctx.getString(CommonR.string.network), "Network"), "Checking network connection ...") {

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
            val hasNwkConnection = NetworkUtils.isOnline(activity)
            detailsMsg = if (hasNwkConnection) {
                CheckText(activity.getString(CommonR.string.success), "Success")
            } else CheckText(activity.getString(CommonR.string.no_network_connection))
            return if (hasNwkConnection) PrerequisiteCheck.CheckStatus.Ok else PrerequisiteCheck.CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
            ctx.startActivity(intent)

        }

    }

    /**
     * Asks pool.ntp.org for the time, with 10000 for both numeric arguments, and shows the local
     * time plus the difference from the first value returned.
     */
    private class SystemTimeCheck(ctx: Context) :
        BaseSystemCheck(ctx, CheckText(ctx.getString(CoreR.string.system_time), "System Time"),
            "Checking system date / time ...") {

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
            return try {
                val ntpClient = NtpClient()
                val time = ntpClient.requestTime("pool.ntp.org", 10000, 10000)
                val now = System.currentTimeMillis()
                // The delta is local time minus the first value returned; for example, a local
                // clock of 1000 and a returned value of 900 show 100ms.
                detailsMsg = CheckText("${DateTimeUtils.formatTime(now)} (\u0394 ${now - time[0]}ms)")
                PrerequisiteCheck.CheckStatus.Ok
            } catch (e: IOException) {
                Logger.logException(e)
                PrerequisiteCheck.CheckStatus.Error
            }
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }

    }

    /**
     * Passes only when the app is exempt from battery optimization; the fix asks the user to grant
     * that exemption.
     */
    private class BatteryOptimizationCheck(
            ctx: Context
    ) : BaseSystemCheck(
            ctx, CheckText(ctx.getString(R.string.battery_optimization), "Checking battery optimization")
    ) {

        override fun internalRunCheck(
                activity: FragmentActivity,
                cacheRootDir: File
        ): CheckStatus {
            return if (BatteryOptimizationUtils.isIgnoringOptimizations(activity)) {
                CheckStatus.Ok
            } else CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            BatteryOptimizationUtils.requestIgnoreOptimizations(ctx)

        }

    }

    /**
     * Reads the filesystem block size of the cache root, but only when its absolute path contains
     * "ext"; a block size above 4096 bytes gives a warning, not an error.
     */
    private class StorageSpaceCheck(ctx: Context) :
            BaseSystemCheck(ctx, CheckText(ctx.getString(CommonR.string.storage))) {
        /**
         * Holds the last size read, or -1 if none has been read yet; it is not reset between runs.
         */
        private var blockSize = -1L

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
            val absolutePath = cacheRootDir.absolutePath
            if (absolutePath.contains("ext")) {
                val stat = StatFs(cacheRootDir.path)
                blockSize = stat.blockSizeLong
            }

            if (blockSize != -1L) {
                detailsMsg = CheckText(activity.getString(CommonR.string.block_size_format, blockSize))
            }

            // A value of -1 is not above 4096, so a path without "ext" passes. For example, 4096
            // gives Ok and 32768 gives Warn.
            return if (blockSize <= 4096L) PrerequisiteCheck.CheckStatus.Ok else PrerequisiteCheck.CheckStatus.Warn
        }

        /**
         * Shows the block size warning dialog with the measured size in bytes, or -1 if none was
         * read.
         */
        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            val dlgFrag = MessageDialog()
            val args = Bundle()
            args.putString(
                "msg",
                ctx.getString(CoreR.string.block_size_warning,  "$blockSize ${ctx.getString(CommonR.string.bytes)}")
            )
            dlgFrag.arguments = args
            FragmentNavigator.showDialog(ctx, dlgFrag)
        }

    }

    /**
     * Passes only if background location permission is granted; it is added only on API 29 and up.
     */
    private class BackgroundLocationCheck(ctx: Activity) : BaseSystemCheck(ctx.applicationContext,
            CheckText(ctx.getString(R.string.background_location))) {

        /**
         * Stores the result of the last run, so a tap on a passed check requests nothing.
         */
        private var hasPermission = true

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            hasPermission = TrackingActions.hasBackgroundLocationPermission(activity)

            return if (hasPermission) CheckStatus.Ok else CheckStatus.Error
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (!hasPermission) {
                // Request code 47156 is the one onRequestPermissionsResult handles, so a denial
                // here opens the app settings.
                ActivityCompat.requestPermissions(ctx,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        47156)
            }
        }
    }

    /**
     * Passes when POST_NOTIFICATIONS is granted; it is added only on API 33 and up.
     */
    private class NotificationPermissionCheck(ctx: Activity) : BaseSystemCheck(ctx,
        CheckText(ctx.getString(R.string.notifications))) {

        /**
         * Stores the result of the last run so startResolveAction asks only when the permission
         * was missing.
         */
        private var granted = true
        private val permissionName = Manifest.permission.POST_NOTIFICATIONS

        override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus {
            return if (ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED) {
                this.detailsMsg = CheckText(activity.getString(CommonR.string.success), "Success")
                granted = true
                CheckStatus.Ok
            } else {
                this.detailsMsg = CheckText(activity.getString(R.string.notification_permission_missing))
                granted = false
                CheckStatus.Error
            }
        }

        override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
            if (!granted) {
                // Uses request code 123, which onRequestPermissionsResult does not handle, so a
                // denial here does not open the app settings.
                ActivityCompat.requestPermissions(ctx, arrayOf(permissionName), 123)
            }
        }

    }
}
