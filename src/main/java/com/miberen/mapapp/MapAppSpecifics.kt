package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.view.MenuItem
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import app.routes.LayerManager
import app.util.PrefsUtils
import app.routing.RouteRequesterBase
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import location.DefaultLocationSource
import location.LocationSource

/**
 * What a flavor of the app provides: its map screen, layers and overlays, start-up initializers,
 * licence settings and store links. [MapAppSpecificsProvider] creates the flavor's subclass.
 */
abstract class MapAppSpecifics {

    /** Class names of the layers this flavor adds. */
    val layerNames: MutableList<String> = mutableListOf()

    /** A message shown once when the map screen resumes, then cleared. */
    var startupMessage: String? = null

    private lateinit var appContext: Context

    private var onModuleInstalled: ((String) -> Unit)? = null

    val splitInstallManager: SplitInstallManager by lazy { SplitInstallManagerFactory.create(appContext) }

    /** The ids of the base map and the tiled overlays the map showed last. */
    val selectedLayerIds: List<Long>
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
            return listOf(prefs.getLong("map.layer.id", 0L)) + PrefsUtils.getLongList(prefs, LayerGroups.PREF_OVERLAY_IDS)
        }

    fun attach(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /** Called by the start screen before anything else is initialized. */
    open fun preInit() {}

    /** Called by the start screen after the initializers and the tile projection are set up. */
    open fun postInit(ctx: Context) {}

    abstract fun getInitializers(app: Application): Array<AppStartInitializer>

    /** An action the map screen should run after the start, or null. */
    open fun getPendingAction(): String? = null

    /** The map screen, started after the start screen and for map views of items. */
    abstract fun getMainActivityClass(): Class<*>

    /** The screen that picks waypoints and returns their ids in the result extra "wps_ids". */
    open fun getPointSelectActivity(ctx: Context): Class<*> = WaypointListFragmentActivity::class.java

    /** The licence and billing settings of this flavor. */
    abstract fun getSettings(app: Application): MapSettings

    fun getIabHelper(app: Application): IabHelper = IabHelper(getSettings(app))

    /** No ads in this build, so no ad consent is asked. */
    open fun getAdConsentManager(ctx: Context): AdConsentManager? = null

    open fun getAdController(ctx: Context): AdController = AdController()

    /** Field types this flavor adds to the trip master's choice, e.g. its national grid's EPSG code. */
    open fun getExtraFieldTypes(): List<Int>? = null

    /** Extra items a flavor adds to the map's options menu; this app has none. */
    open fun getOptionsMenuExtensions(ctx: Context): List<MenuItem>? = null

    /** Whether the flavor has its own upgrade screen (its in-app products) instead of the store page. */
    open fun hasUpgradeScreen(ctx: Context): Boolean =
        getSettings(ctx.applicationContext as Application) is IabBillingBase

    /** Receives results of screens the flavor's preferences start. */
    fun interface ActivityResultHandler {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /** The flavor's handler for results reaching the common preferences; the base flavor starts none, so it ignores them. */
    open fun getActivityResultHandler(app: Application): ActivityResultHandler = ActivityResultHandler { _, _, _ -> }

    /** Checks of this flavor that the system check runs after the common ones; null when there are none. */
    open fun getStartupChecks(app: Application): Array<PrerequisiteCheck>? = null

    /** The first base map this flavor offers that can be created, null when none can. */
    open fun getMapProvider(ctx: Context): TiledMapLayer? {
        val layerManager = LayerManager.getInstance(ctx)
        return layerManager.getMainLayers().firstNotNullOfOrNull { layerManager.getLayer(ctx, it.id) }
    }

    abstract fun getStoreUri(): Uri?

    /** The web page of a Play Store link, for devices without a store app. */
    open fun getStoreFallbackUrl(): String? {
        val uri = getStoreUri() ?: return null
        if (uri.scheme != "market") return null
        val id = uri.getQueryParameter("id") ?: return null
        return "https://play.google.com/store/apps/details?id=$id"
    }

    /** Sets the hook run after a feature module was installed (null removes it). */
    fun setOnModuleInstalled(listener: ((String) -> Unit)?) {
        onModuleInstalled = listener
    }

    fun getOnModuleInstalled(): ((String) -> Unit)? = onModuleInstalled

    /** The routing providers this flavor offers, in menu order. */
    open fun getLayers(): List<RouteRequesterBase> = emptyList()

    /** Version of the flavor's bundled data (the cities database). */
    abstract fun getVersion(): Int

    /** The reference systems coordinates can be shown in. */
    open fun getCoordinateProjection(ctx: Context): CoordinateProjection = CoordinateProjection.getInstance()

    /** The tile-container class for a layer-file key ("tc.mbtiles", ...), or null. */
    abstract fun getTileCacheInfoClass(key: String): Class<*>?

    /** Location sources by type id; the flavor may add its own, the default is the location manager. */
    open fun getLocationSourceFactory(): LocationSource.Factory = LocationSource.Factory { ctx, typeId ->
        if (typeId == LocationSource.DEFAULT_TYPE_ID) DefaultLocationSource(ctx) else null
    }

    /** Drops cached objects when the map screen is finished. */
    open fun releaseCache() {}

    /** The app's tile cache on disk. */
    abstract fun getTileCache(ctx: Context): AtlTileCache

    private val requestedOverlays = mutableListOf<mapoverlay.MapOverlay>()

    /** These specifics, attached to [ctx]. */
    fun specifics(ctx: Context): MapAppSpecifics = also { attach(ctx) }

    /** Requests an overlay; a MUST overlay replaces an earlier request of the same type. */
    fun addOverlay(overlay: mapoverlay.MapOverlay) {
        if (overlay.priority == mapoverlay.MapOverlay.Priority.MUST) requestedOverlays.removeAll { it.type == overlay.type }
        requestedOverlays.add(overlay)
    }

    fun getOverlays(): List<mapoverlay.MapOverlay> = requestedOverlays

    /** The specifics are loaded when [MapAppSpecificsProvider.getInstance] returns them. */
    fun ensureLoaded(): MapAppSpecifics = this

    /** The weather plugin of this flavor; none here, so sheets hide their weather button. */
    open fun getWeatherPlugin(): Any? = null

    abstract fun getSupportedSrids(): Array<Int>

    abstract fun getDefaultSrids(): Array<Int>

    abstract fun getOverlayClasses(): Array<Class<*>>

    abstract fun getLayerClasses(): Array<Class<*>>
}
