/*
 * Supplies this app's MapAppSpecifics hooks: routing providers, base-layer and overlay classes,
 * tile-cache info classes chosen by a string key, a lazily created shared AtlTileCache, start-up
 * initializers and checks, settings, SRID lists, version, main activity and store URI. Most hooks
 * return fixed lists or arrays held in fields and give back the same instance on each call.
 * Several classes are referred to by name instead of by class literal, so they are only looked up
 * at run time. getTileCache and releaseCache share one cached instance, guarded by a volatile
 * field and a lock on this object.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.net.Uri
import app.routing.BRouterOfflineProvider
import app.routing.RouteMediatorProvider
import app.routing.RouteRequesterBase
import com.miberen.mapapp.layers.DocVectorBaseMapLayer
import com.miberen.mapapp.layers.LinzAerialImageryMapLayer
import com.miberen.mapapp.layers.LinzTopo50MapLayer
import com.miberen.mapapp.layers.LinzTopoBaseMapLayer
import com.miberen.mapapp.layers.NZMarinerRNCMapLayer
import com.miberen.mapapp.layers.NZTopo50MapLayer
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import com.miberen.mapapp.overlays.DocHuntingPermitAreasWMSOverlay
import com.miberen.mapapp.overlays.DocRecreationOverlaysBase
import com.miberen.mapapp.overlays.ParcelBoundsOverlay
import com.miberen.mapapp.overlays.PublicConservationOverlay
import com.miberen.mapapp.GdalModuleFeature
import res.AppStrings as GdalStrings
import app.util.Logger as ErrorLog
import modules.ClassNameInitializer
import modules.ReflectiveRunCheck
import options.LayerOptionDefaults
import res.AppStrings as LayerOptionIds

class NzmapsMapAppSpecifics : MapAppSpecifics() {

    /**
     * Runs at construction and appends to the inherited layerNames list; the same hillshading
     * class is also listed in overlayClasses.
     */
    init {
        layerNames.add(AtlTileCacheInfo.AtlHillshadingOverlay::class.java.name)
    }

    /**
     * Volatile so that the fast-path read in getTileCache, done outside the lock, sees an instance
     * fully published by another thread.
     */
    @Volatile
    private var cachedTileCache: AtlTileCache? = null

    private val version = 51
    private val mainActivityClass = NewZealandFMMapsActivity::class.java
    private val storeUri = Uri.parse("market://details?id=com.example.maps.free")

    /**
     * getLayers returns these routing requesters, and the same list instance on every call.
     */
    private val defaultLayers: List<RouteRequesterBase> = listOf(
        RouteMediatorProvider(),
        BRouterOfflineProvider()
    )

    override fun getLayers(): List<RouteRequesterBase> {
        return defaultLayers
    }

    /**
     * Any Exception, ClassNotFoundException included, is logged and turned into null, so callers
     * must accept a null class; Errors such as LinkageError are not caught and propagate.
     */
    private fun loadClassByName(classname: String): Class<*>? {
        return try {
            Class.forName(classname)
        } catch (e: Exception) {
            ErrorLog.log(e)
            null
        }
    }

    /**
     * Three keys are resolved by class name and two by class literal; an unknown key gives null.
     * Example: "tc.mbtiles" always gives MBTilesTCInfo, while "tc.geotiff" gives null if that
     * class cannot be loaded.
     */
    override fun getTileCacheInfoClass(key: String): Class<*>? {
        return when (key) {
            "tc.geopdf" -> return loadClassByName("com.miberen.mapapp.GeoPDFRenderedMapLayer")
            "tc.mpsfrg" -> return MapsforgeTileCacheInfo::class.java
            "tc.geotiff" -> return loadClassByName("com.miberen.mapapp.GeoTiffRenderedMapLayer")
            "tc.ozi" -> return loadClassByName("com.miberen.mapapp.OZIRenderedTiledMapLayer2")
            "tc.mbtiles" -> return MBTilesTCInfo::class.java
            else -> null
        }
    }

    /**
     * Releases the base class's state first, then drops the cached reference, so the next
     * getTileCache builds a new cache.
     */
    override fun releaseCache() {
        super.releaseCache()
        if (cachedTileCache != null) {
            cachedTileCache = null
        }
    }

    /**
     * Double-checked creation: the first read skips the lock, and the second read inside the lock
     * stops two threads from each building a cache. Example: threads A and B both see null; A
     * takes the lock, builds and stores the cache; B then finds it at the second check. The cache
     * keeps the context of whichever caller created it.
     */
    override fun getTileCache(ctx: Context): AtlTileCache {
        cachedTileCache?.also { return it }

        synchronized(this) {
            cachedTileCache?.also { return it }
            val cacheId = LayerOptionDefaults.cacheId

            val tileCache = AtlTileCache(
                ctx,
                cacheId,
                ctx.getString(LayerOptionIds.cacheName)
            )
            cachedTileCache = tileCache
            return tileCache
        }
    }

    override fun getInitializers(app: Application): Array<AppStartInitializer> {
        val initializers = mutableListOf<AppStartInitializer>()
        // A single initializer, given as a class name string.
        initializers.add(ClassNameInitializer("com.miberen.mapapp.GDALAppStartInitializer"))
        return initializers.toTypedArray()
    }

    private val supportedSrids: Array<Int> = arrayOf(2193, 4283)
    /**
     * Returns the field array itself, so a caller that writes into it changes what later calls
     * return; the same holds for the other array getters here.
     */
    override fun getSupportedSrids(): Array<Int> {
        return supportedSrids
    }

    private val defaultSrids: Array<Int> = arrayOf(2193)
    override fun getDefaultSrids(): Array<Int> {
        return defaultSrids
    }

    private val overlayClasses: Array<Class<*>> = arrayOf(
        PublicConservationOverlay::class.java,
        DocHuntingPermitAreasWMSOverlay::class.java,
        DocRecreationOverlaysBase.DocManagedCampsitesOverlay::class.java,
        DocRecreationOverlaysBase.DocCampingRestrictionsOverlay::class.java,
        DocRecreationOverlaysBase.DocHutsOverlay::class.java,
        DocRecreationOverlaysBase.DocTracksOverlay::class.java,
        DocRecreationOverlaysBase.DocFishingOverlay::class.java,
        ParcelBoundsOverlay::class.java,
        AtlTileCacheInfo.AtlHillshadingOverlay::class.java,
        AtlTileCacheInfo.AtlContourLinesOverlay::class.java,
        AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java,
        AtlTileCacheInfo.WaymarkedTrailsHikingTiledOverlay::class.java,
        AtlTileCacheInfo.WaymarkedTrailsCyclingTiledOverlay::class.java
    )

    override fun getOverlayClasses(): Array<Class<*>> {
        return overlayClasses
    }

    override fun getStartupChecks(app: Application): Array<PrerequisiteCheck> {
        val ctx = app.applicationContext
        val list = mutableListOf<PrerequisiteCheck>()

        // ensure super startup checks added first...
        super.getStartupChecks(app)?.also { list.addAll(it) }

        // and the GDAL checked if available
        val licensingChecker = MapAppUtils.getLicenseChecker(app)
        // The GDAL check is added only when a license checker exists and it reports feature 0 as
        // supported; otherwise only the superclass checks remain.
        if (licensingChecker != null) {
            if (licensingChecker.isFeatureSupported(ctx, 0)) {
                val msg = ctx.getString(GdalStrings.gdal_init_check_info)
                list.add(
                    ReflectiveRunCheck(
                        ctx,
                        "com.miberen.mapapp.GDALSystemCheck",
                        msg
                    )
                )
            }
        }

        return list.toTypedArray()
    }

    override fun getSettings(application: Application): MapSettings {
        // Settings come from GdalModuleFeature.create for the given application.
        return GdalModuleFeature.create(application)
    }

    override fun getVersion(): Int {
        return version
    }

    override fun getMainActivityClass(): Class<*> = mainActivityClass

    private val layerClasses: Array<Class<*>> = arrayOf(
        NZTopo50MapLayer::class.java,
        LinzAerialImageryMapLayer::class.java,
        LinzTopo50MapLayer::class.java,
        LinzTopoBaseMapLayer::class.java,
        NZMarinerRNCMapLayer::class.java,
        DocVectorBaseMapLayer::class.java,
        AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java,
        AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java,
        AtlTileCacheInfo.OCMTCInfo::class.java,
        AtlTileCacheInfo.OutdoorsTCInfo::class.java,
        AtlTileCacheInfo.LandscapeTCInfo::class.java,
        AtlEarthAtNightTileCacheInfo::class.java,
        AtlESRITileCacheInfo.ESTopoTC::class.java,
        AtlESRITileCacheInfo.ESStreetTC::class.java,
        AtlESRITileCacheInfo.ESSatTC::class.java,
        AtlGoogleTileCacheInfo.GRoadTC::class.java,
        AtlGoogleTileCacheInfo.GTerrTC::class.java,
        AtlGoogleTileCacheInfo.GSatTC::class.java,
        AtlBingTileCacheInfo.BRoadTC::class.java,
        AtlBingTileCacheInfo.BAerialTC::class.java
    )

    /**
     * Returns the same layerClasses array on every call.
     */
    override fun getLayerClasses(): Array<Class<*>> = layerClasses

    /**
     * The return type is nullable, but this override always returns the fixed storeUri.
     */
    override fun getStoreUri(): Uri? = storeUri
}
