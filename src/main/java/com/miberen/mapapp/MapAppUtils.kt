package com.miberen.mapapp

import geo.GeoPoint
import geo.GeoPoint3
import model.Waypoint
import app.routes.WaypointDatabase
import app.util.ErrorLogger
import app.util.ExceptionMessages
import app.util.FileUtils
import app.util.FragmentNavigator
import app.waypoint.ui.MessageDialog
import location.search.PlaceResult
import location.DefaultLocationSource
import location.LocationSource
import res.AppStrings
import resources.BoolResIds

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager

import java.io.File
import java.io.IOException
import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object MapAppUtils {

    private var licensed = false

    /**
     * Return the [MapSettings] of the given application or `null` if no app specifics are available.
     *
     * @param application the Application
     */
    fun getLicenseChecker(application: Application): MapSettings? {
        val provider = MapAppSpecificsProvider.getInstance(application.applicationContext)
        return provider?.getSettings(application)
    }

    /**
     * Open the store page through the app's billing settings,
     * if the settings support billing.
     */
    fun promptLicense(activity: FragmentActivity) {

        val provider = MapAppSpecificsProvider.getInstance(activity)
        val settings = provider.getSettings(activity.application)
        // Only BaseBilling settings can open the store. For any other settings this method does
        // nothing.
        if (settings is BaseBilling) {
            settings.openStore(activity, provider.getStoreUri())
        }
    }

    fun hasGpsFeature(ctx: Context): Boolean {
        val pm = ctx.packageManager
        return pm.hasSystemFeature("android.hardware.location.gps")
    }

    /**
     * Check if a package with the given package name is installed.
     *
     * @param ctx            a [Context]
     * @param packageName the package name
     * @return `true` if installed, `false` otherwise.
     */
    fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        return try {
            val packageInfo = ctx.packageManager.getPackageInfo(packageName, 0)
            packageInfo != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isLicensed(application: Application): Boolean {
        // Only a positive check is cached, and it lasts for the life of the process. While
        // unlicensed, every call runs the check again.
        if (licensed) return true

        val ctx = application.applicationContext
        val settings = MapAppSpecificsProvider.getInstance(ctx).getSettings(application)
        val result = settings.checkLicense(ctx)
        if (result) {
            // result is always true here, so this line only ever switches the cache on.
            licensed = result
        }
        return result
    }

    private fun showPiapNoticeMessage(activity: FragmentActivity, msg: String?) {
        ProVersionDialog().apply {
            arguments = Bundle().apply {
                putBoolean("piap", true)
                if (msg != null) {
                    putString("msg", msg)
                }
            }
        }.also {
            FragmentNavigator.show(activity, it)
        }
    }

    private fun showPiapNoticeInActivity(activity: FragmentActivity, msg: String, code: Int) {
        showPiapNoticeInManager(activity.supportFragmentManager, msg, code)
    }

    /** Show a special info dialog. */
    private fun showPiapNoticeInManager(fm: FragmentManager, msg: String, code: Int) {
        ProVersionDialog().apply {
            arguments = Bundle().apply {
                putBoolean("piap", true)
                // Unlike showPiapNoticeMessage, this variant always sets both the message and the
                // code.
                putInt("no", code)
                putString("msg", msg)
            }
        }.also {
            FragmentNavigator.show(fm, it)
        }
    }

    private fun showPermissionRationale(context: Context, fm: FragmentManager, code: Int) {
        val d = MessageDialog()
        d.arguments = Bundle().apply {
            putString("title", context.getString(AppResourceIdsE.permissionRationaleTitle))
            putCharSequence("msg_cs", context.getText(AppResourceIdsE.permissionRationaleMessage))
            // Only the positive button is shown. The request code travels as the dialog's action.
            putBoolean("bt.neg.visible", false)
            putInt("action", code)
        }
        FragmentNavigator.show(fm, d)
    }
    
    fun openStoreOrUrl(activity: FragmentActivity) {
        val provider = MapAppSpecificsProvider.getInstance(activity)
        try {
            val uri = provider.getStoreUri()
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)
        } catch (e: Exception) {
            ErrorLogger.log(e)
            // A failed store launch, such as no app handling the store scheme, falls back to the
            // web link when the provider has one. Otherwise only the log entry remains.
            provider.getStoreFallbackUrl()?.also { fallbackUrl ->
                openUrl(activity, fallbackUrl)
            }
        }
    }

    fun openUrl(activity: FragmentActivity, urlString: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(urlString)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // A failed launch is reported in an error dialog instead of propagating.
            ErrorLogger.log(e)
            MessageDialog().apply {
                arguments = Bundle().apply {
                    putString("title", activity.getString(AppStrings.errorTitle))
                    putString("msg", ExceptionMessages.describe(e, activity))
                }
            }.also { msgDialog -> FragmentNavigator.show(activity, msgDialog) }
        }
    }

    /**
     * Return the store link of this app for the store type of this build.
     * [webUrl] selects a web link for stores that have one.
     */
    fun getStoreUrl(ctx: Context, webUrl: Boolean = false): String {
        val builder = StringBuilder()
        // Google uses the market scheme unless webUrl is set. Amazon and Xiaomi always get web
        // links. Huawei switches on webUrl, and any other store type yields just the package name.
        when (AppStore.getStoreType()) {
            AppStoreType.GOOGLE -> {
                builder.append(if (webUrl) "https://play.google.com/store/apps/details?id=" else "market://details?id=")
                builder.append(ctx.applicationContext.packageName)
            }
            AppStoreType.AMAZON -> {
                builder.append("https://www.amazon.com/gp/mas/dl/android?p=")
                builder.append(ctx.applicationContext.packageName)
            }
            AppStoreType.HUAWEI -> {
                if (webUrl) {
                    builder.append("https://appgallery.huawei.com/#/app/APP_ID")
                } else {
                    builder.append("appmarket://details?id=")
                    builder.append(ctx.applicationContext.packageName)
                }
            }
            AppStoreType.XIAOMI -> {
                builder.append("https://www.mi.com/")
                builder.append(ctx.applicationContext.packageName)
            }
            else -> {
                builder.append(ctx.applicationContext.packageName)
            }
        }
        return builder.toString()
    }

    /**
     * The number of days is the format argument of the notice string.
     */
    fun showPiapNotice5Days(fragAct: FragmentActivity) = showPiapNoticeMessage(fragAct, fragAct.getString(AppResourceIdsE.piapNotice5Message,
        5))

    fun showPiapNotice10Days(fragAct: FragmentActivity) = showPiapNoticeMessage(fragAct, fragAct.getString(AppResourceIdsE.piapNotice10Message,
        10))

    fun showPiapNoticeDefault(activity: FragmentActivity) = showPiapNoticeMessage(activity, null)

    fun showPiapNoticeWithCode(activity: FragmentActivity, code: Int) {
        val msg = activity.getString(AppResourceIdsE.piapNoticeMessage)
        showPiapNoticeInActivity(activity, msg, code)
    }

    /**
     * Start the route calculation between two points.
     *
     * @param startPoint the start point
     * @param endPoint   the destination point
     */
    fun openRouteCalculation(
        activity: FragmentActivity,
        startPoint: GeoPoint3,
        endPoint: GeoPoint3
    ) {
        // The order is start first, then destination.
        val points = arrayOf(startPoint.toRoutePoint(), endPoint.toRoutePoint())
        val provider = MapAppSpecificsProvider.getInstance(activity)
        val intent = Intent(activity, provider.getMainActivityClass())
        intent.action = Intent.ACTION_VIEW
        // If the route activity is already on top, it is reused and receives this intent instead
        // of a new instance being started.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "calc_route")
        intent.putExtra("agPoints", arrayListOf(*points))
        activity.startActivity(intent)
    }

    private fun GeoPoint3.toRoutePoint(): GeoPoint {
        // A GeoPoint is passed through unchanged. Any other GeoPoint3 is copied, and a Waypoint's
        // name is carried over as the "name" property so it survives the conversion.
        if (this is GeoPoint) return this
        val geoPoint = GeoPoint(this)
        if (this is Waypoint) geoPoint.putTag("name", this.name)
        return geoPoint
    }

    fun toWaypoint(ctx: Context, placeResult: PlaceResult?): Waypoint? {
        if (placeResult == null) return null
        // Type 1 results are read back from the waypoint database by their id. Any other type
        // becomes a new Waypoint built from the result's name and coordinates and stamped with the
        // current time.
        return if (placeResult.type == 1) (WaypointDatabase.factory.get(ctx) as WaypointDatabase).getWaypoint(placeResult.id)
         else { Waypoint(placeResult.name, placeResult.latitude, placeResult.longitude, System.currentTimeMillis(), 12).apply {
                // A null or blank description is replaced by the result's fallbackName.
                description = if (!placeResult.description.isNullOrBlank()) placeResult.description else placeResult.fallbackName             }
        }
    }

    fun requestWriteStoragePermission(activity: Activity, fm: FragmentManager, code: Int): Boolean {
        val writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        return when {
            // Returns true only when the permission is already granted. Otherwise the outcome
            // arrives later, either through the rationale dialog carrying code as its action or
            // through the permission result callback with the same code.
            ContextCompat.checkSelfPermission(activity, writePermission) == PackageManager.PERMISSION_GRANTED -> true
            ActivityCompat.shouldShowRequestPermissionRationale(activity, writePermission) -> {
                showPermissionRationale(activity, fm, code)
                false
            }
            else -> {
                ActivityCompat.requestPermissions(activity, arrayOf(writePermission), code)
                false
            }
        }
    }


    /** True when the storage of the cache root is mounted and writable. */
    fun isStorageAvailable(ctx: Context): Boolean {
        val root = getCacheRootDir(ctx)
        return Environment.getExternalStorageState(root) == Environment.MEDIA_MOUNTED && root.canWrite()
    }

    /** Asks for write access to the storage (request 17). */
    fun requestStorage(activity: FragmentActivity) {
        requestWriteStoragePermission(activity, activity.supportFragmentManager, 17)
    }

    /** The folder map areas are cached into, created if missing; it does not exist when the storage is gone. */
    fun getMapFile(ctx: Context): File = File(getCacheRootDir(ctx), "tilecache").also { it.mkdirs() }

    /**
     * Return the directory where tracks are stored.
     *
     * @param ctx a [Context]
     * @return the tracks directory
     */
    fun getTracksDir(ctx: Context) = getSubDir(ctx, "tracks")

    /**
     * The version code.
     *
     * @param ctx a [Context]
     * @return the version code
     */
    fun getVersionCode(ctx: Context) = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        ErrorLogger.log(e)
        -1
    }

    /**
     * The version name
     *
     * @param ctx a [Context].
     * @return the version name
     */
    fun getVersionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName!!
    } catch (e: PackageManager.NameNotFoundException) {
        ErrorLogger.log(e)
        ctx.getString(AppStrings.versionNameFallback)
    }

    /**
     * Return the directory where waypoints are stored.
     *
     * @param ctx a [Context]
     * @return the waypoint directory
     */
    fun getWaypointsDir(ctx: Context): File {
        return getSubDir(ctx, "waypoints")
    }

    /**
     * Check the provided intent and extract the waypoints if existing
     * @param intent the intent
     * @return the list of parcelized waypoints or `null` if there are none.
     */
    fun getWaypointsFromIntent(intent: Intent): ArrayList<Parcelable>? {
        // Returns null when the intent has no "wps" extra.
        return if (intent.hasExtra("wps")) intent.getParcelableArrayListExtra("wps") else null
    }

    /**
     * Return the tile cache file. The file may not exist.
     *
     * @param ctx       a [Context]
     * @param localName the local name
     * @return a [File] (may not exist)
     */
    fun getTileCacheFile(ctx: Context, localName: String): File {
        val dir = File(getCacheRootDir(ctx), "tilecache/")
        return File(dir, localName)
    }

    /**
     * Get the cache file for a given tiled layer.
     *
     * @param ctx   the Context
     * @param layer a [TiledMapLayer]
     * @return a [File] where the tiles of the map should be cached or `null`.
     */
    fun getLayerCacheFile(ctx: Context, layer: TiledMapLayer?): File? {
        val cacheName = layer?.cacheName
        // Returns null when there is no layer, no cache name, or the layer is not cacheable.
        return if (layer == null || cacheName == null || layer.isNotCacheable) {
            null
        } else {
            getTileCacheFile(ctx, cacheName)
        }
    }

    /**
     * Return the map files dir.
     * @param ctx a [Context]
     * @return the map files dir (created if necessary)
     */
    fun getMapFilesDir(ctx: Context) = ensureExternalDir(ctx, "mapfiles")

    /**
     * Return the Mapsforge directory. Created if necessary.
     *
     * @param ctx a [Context]
     * @return the Mapsforge directory
     */
    fun getMapsforgeDir(ctx: Context) = getSubDir(ctx, "mapsforge")

    fun getSubDir(ctx: Context, name: String): File {
        val root = getCacheRootDir(ctx)
        return File(root, name).also {
            // The mkdir result is not checked, and the directory is created directly under the
            // cache root.
            if (!it.exists()) it.mkdir()
        }
    }

    /**
     * Return the shapes directory. Created if necessary.
     *
     * @param ctx a [Context]
     * @return the shapes directory
     */
    fun getShapesDir(ctx: Context) = getSubDir(ctx, "shapes")

    /**
     * Return the directory where routes are stored.
     *
     * @param ctx a [Context]
     * @return the route directory
     */
    fun getRoutesDir(ctx: Context) = getSubDir(ctx, "routes")

    /**
     * Return the directory where backups are stored.
     * @param ctx a [Context]
     * @return the backup directory
     */
    fun getBackupDir(ctx: Context) = getSubDir(ctx, "backup")

    /**
     * Return the given sub directory of the app's external files dir.
     * Created if necessary.
     *
     * @param ctx The context
     * @param subDir the name of the sub directory
     * @return the sub directory
     */
    private fun ensureExternalDir(ctx: Context, subDir: String): File {
        val file = File(ctx.getExternalFilesDir(null), subDir)
        if (!file.exists()) file.mkdir()
        return file
    }

    /**
     *
     * Get the 'tmp' cache directory. Create if neccessary.
     *
     * @param ctx a **Context**
     * @return the 'tmp' [File]-Object
     */
    fun getTmpDir(ctx: Context): File {
        val fr = getCacheRootDir(ctx)
        val ret = File(fr, "tmp")
        if (!ret.exists()) ret.mkdir()
        return ret
    }

    /**
     *
     * Get the SDCard backed cache root.
     *
     * @param context a **Context**
     * @return the SDCard cache root as [File]-Object
     */
    fun getCacheRootDir(context: Context): File {
        // Uses the application context when there is one, so the preferences and directories do
        // not depend on which component asked.
        val ctx = if (context.applicationContext == null) context else context.applicationContext

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        // A cache root saved in the preferences takes precedence. Otherwise the app's external files dir
        // (or the external storage dir) is used and saved to the preferences.
        val cacheRoot =
            prefs.getString("sdcard.cache.root", null)?.let {
                File(it)
            } ?: (ctx.getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory())
                .also {
                    // This runs only when no root was stored yet. The first resolved root is then
                    // kept for all later calls, even if the external files dir would resolve
                    // differently afterwards.
                    val editor = prefs.edit()
                    editor.putString("sdcard.cache.root", it.absolutePath)
                    editor.apply()
                }
        // mkdir creates only the last path level. Its result is not checked, so the returned root
        // may still not exist.
        if (!cacheRoot.exists()) cacheRoot.mkdir()
        try {
            // A .nomedia file keeps the media scanner from listing files below this root. If it
            // cannot be created, the error is only logged and the root is still returned.
            val noMediaFile = File(cacheRoot, ".nomedia")
            if (!noMediaFile.exists()) noMediaFile.createNewFile()
        } catch (e: IOException) {
            ErrorLogger.log(e)
        }
        return cacheRoot
    }

    fun getSecondaryExternalDir(ctx: Context): File? {
        val dirs = ctx.getExternalFilesDirs(null)
        // Index 0 is the primary external storage, and index 1 is the first secondary volume. With
        // only one volume the result is null.
        return if (dirs != null && dirs.size > 1) dirs[1] else null
    }

    /**
     * Format to EPSG formatted code string.
     *
     * @param coordRefPrefsString the EPSG code.
     * @return the string representation of the EPSG code or `null` if the code is not supported. Example: `epsg:4326`.
     */
    fun epsgFromCode(coordRefPrefsString: Int): String? =
        when (coordRefPrefsString) {
            // Only these four codes are supported. codeFromEpsg maps the same strings back and
            // returns -1 for anything else, so both lists must change together.
            4267 -> "epsg:4267"
            4283 -> "epsg:4283"
            4326 -> "epsg:4326"
            27700 -> "epsg:27700"
            else -> null
        }

    fun codeFromEpsg(coordRefPrefsString: String): Int =
        when (coordRefPrefsString) {
            "epsg:4326" -> 4326
            "epsg:27700" -> 27700
            "epsg:4267" -> 4267
            "epsg:4283" -> 4283
            else -> -1
        }

    // Rounds down to half steps, limited to the range [1, max].
    fun clampScale(scale: Float, max: Int): Float {
        // Worked example: scale 2.7 with max 4 gives floor(5.4) / 2 = 2.5. Scale 0.3 gives 0.0,
        // which is raised to 1.0. Scale 9.0 gives 9.0, which is capped to 4.0.
        return Math.min(max.toDouble(), Math.max(1.0, Math.floor((scale * 2).toDouble()) / 2.toDouble())).toFloat()
    }

    /**
     * A crude way to prevent clearing the cache while clearing it.
     */
    @Volatile
    private var cacheClearing = false

    fun clearCacheInBackground(ctx: Context) {
        // Skips the call while an earlier clear is still running. The flag is reset in finally, so
        // a failed delete does not block later clears.
        if (cacheClearing) return

        val cacheDir = ctx.cacheDir
        cacheClearing = true
        CoroutineScope(Dispatchers.IO).launch {
            try {
                FileUtils.deleteRecursively(cacheDir)
            } catch (e: IOException) {
                ErrorLogger.log(e)
            } finally {
                cacheClearing = false
            }
        }
    }

    fun isTrialExpired(activity: Activity): Boolean {
        val application = activity.application
        // The trial counts as expired when the app is unlicensed and at least 10 waypoints are
        // stored.
        return !isLicensed(application) && (WaypointDatabase.factory.get(activity) as WaypointDatabase).countWaypoints() >= 10L
    }

    fun checkTrialAndNotify(fragmentActivity: FragmentActivity): Boolean {
        val application = fragmentActivity.application
        if (!isLicensed(application)) {
            // This is the same condition as isTrialExpired. Returns true only when the notice was
            // shown.
            if ((WaypointDatabase.factory.get(fragmentActivity.applicationContext) as WaypointDatabase).countWaypoints() >= 10L) {
                showPiapNotice10Days(fragmentActivity)
                return true
            }
        }
        return false
    }

    fun getSnapPadding(ctx: Context, mapView: MapView, wantsLocationUpdates: Boolean): Float {
        val res = ctx.resources
        // Wide padding is the default. It is only reconsidered when location updates are wanted
        // and snapPaddingEnabled is false.
        var snapPadding = res.getDimension(MapAppDimenIds.snapPaddingWide)

        if (wantsLocationUpdates && !res.getBoolean(BoolResIds.snapPaddingEnabled)) {
            val zoomBtnsHeight = res.getDimension(MapAppDimenIds.zoomButtonsHeight)
            // Example: width 1080, margin 40 and zoom buttons 150 high give 1040 > 450, so the
            // wide padding is kept.
            if ((mapView as View).width - res.getDimension(MapAppDimenIds.mapViewMargin) > zoomBtnsHeight * 3) {
                snapPadding = res.getDimension(MapAppDimenIds.snapPaddingWide)
            } else {
                snapPadding = res.getDimension(MapAppDimenIds.snapPaddingNarrow)
            }
        }
        return snapPadding
    }

    fun getLocationProvider(ctx: Context): LocationSource {
        val appCtx = ctx.applicationContext
        val typeId = getLocationProviderTypeId(ctx)
        val factory = MapAppSpecificsProvider.getInstance(appCtx).getLocationSourceFactory()
        // Falls back to DefaultLocationSource when the factory has nothing for this type id.
        return factory.createLocationSource(appCtx, typeId) ?: DefaultLocationSource(appCtx)
    }

    fun getLocationProviderTypeId(ctx: Context): String{
        // "ALocationProviderALM" is used when the preference is unset.
        return PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext).getString("location_provider_typeid", "ALocationProviderALM") ?:
            "ALocationProviderALM"
    }

    fun getCacheDir2(ctx: Context): File {
        val root = ctx.cacheDir
        return File(root, "cache").also {  if (!it.exists()) it.mkdir() }
    }
}
