/*
 * Base for tiled map layers whose tile URLs come from a replaceable tile source, plus concrete
 * layers for several tile services. Chained constructors end in one primary constructor, which
 * creates a CacheHelper that later supplies the base URL, zoomability and update checks.
 * initTileSource and onLoadError both call the overridable createTileSource, which subclasses
 * replace to add a URL suffix or use another source type; getTileUrl then formats tile coordinates
 * through that source. Each concrete layer keeps its own mutable identifier, read by getUuid and
 * replaced by setLayerName, and some add attribution views or navigation entries.
 */
package com.miberen.mapapp

import res.AppStrings

import app.util.ErrorLogger
import app.util.StringUtils as HtmlUtils

import datasource.DataSource
import datasource.SimpleDataSource

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

abstract class AtlTileCacheInfo : TiledMapLayer, TileConfigListener {

    /**
     * @param labelResId Overlays/Layers label res-id.
     * @param imgFileExt Extension of the image files.
     * @param fallbackBaseUrl If no base-url is set, this one is used.
     */
    constructor(
        labelResId: Int, localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        atlId: String,
        fallbackBaseUrl: String?
    ) : this(
        labelResId,
        localCacheName,
        imgFileExt,
        maxZoomLevel,
        true,
        atlId,
        fallbackBaseUrl
    )

    /**
     * @param labelResId Overlays/Layers label res-id.
     * @param imgFileExt Extension of the image files.
     * @param fallbackBaseUrl If no base-url is set, this one is used.
     */
    constructor(
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        enableZoomButtons: Boolean,
        atlId: String,
        fallbackBaseUrl: String? = null
    ) : this(
        labelResId,
        localCacheName,
        imgFileExt,
        maxZoomLevel,
        enableZoomButtons,
        false,
        atlId,
        fallbackBaseUrl
    )

    /**
     * Stays null until initTileSource or onLoadError assigns it; initTileSource assigns null when
     * no base URL can be found, and while it is null getTileUrl returns null.
     */
    var tileSource: LocationStatusProvider? = null

    private val atlId: String

    private val fallbackBaseUrl: String?

    protected var cacheHelper: CacheHelper
        private set

    private var initialized: Boolean = true

    /**
     * Every other constructor ends here: the 6-argument one forces enableZoomButtons to true, and
     * the 7-argument one forces useScaledTiles to false.
     */
    constructor(
        labelResId: Int, localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        enableZoomButtons: Boolean,
        useScaledTiles: Boolean,
        atlId: String,
        fallbackBaseUrl: String?
    ) : super("", labelResId, localCacheName, imgFileExt, maxZoomLevel, 256, enableZoomButtons, useScaledTiles) {
        this.atlId = atlId
        this.fallbackBaseUrl = fallbackBaseUrl
        // Created last because it receives the just-assigned id and fallback URL; it also receives
        // this instance.
        cacheHelper = CacheHelper(this, this.atlId, this.fallbackBaseUrl)
    }

    override fun getTileUrlOrEmpty(tx: Long, ty: Long, zoomLevel: Int): String {
        // A null from getFullTileUrl becomes an empty string for callers that need a non-null
        // value.
        return getFullTileUrl(tx, ty, zoomLevel) ?: ""
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return tileSource?.formatValue(tx, ty, zoomLevel)
    }

    override val isZoomable: Boolean get() {
        return cacheHelper.isZoomable
    }

    override fun onLoadError(errMsg: String) {
        // errMsg is not inspected. The source is rebuilt only when CacheHelper has a non-blank
        // base URL; otherwise the current tileSource is kept. Because createTileSource is open,
        // subclass overrides decide what gets rebuilt.
        cacheHelper.getBaseUrl()?.also { bu ->
            if (!bu.isBlank()) {
                tileSource = createTileSource()
            }
        }
    }

    override fun checkForUpdate(ctx: Context, listener: TiledMapLayer.TileLoadListener): Boolean {
        return cacheHelper.checkForUpdate(ctx, listener)
    }

    override fun initTileSource() {
        tileSource = createTileSource()
    }

    protected open fun createTileSource(): LocationStatusProvider? {
        // The CacheHelper URL wins, and fallbackBaseUrl is used only when it returns null, so a
        // blank but non-null URL is still passed to the factory.
        val baseUrl = cacheHelper.getBaseUrl() ?: fallbackBaseUrl
        return if (baseUrl != null) {
            TileSourceFactory.create("osm", baseUrl)
        } else {
            ErrorLogger.logError("AtlTileCacheInfo: baseURL is null !!!")
            null
        }
    }

    /**
     * Turns both zoom buttons and scaled tiles on and gives no fallback URL, so a tile source is
     * built only once CacheHelper yields a base URL.
     */
    class AtlHillshadingOverlay : AtlTileCacheInfo(
        AppStrings.hillshading, "HillshadingV3", ".png", 15, true, true, "atlhll", null) {

        private var uuid: String? = "6e90d392-5a6a-45d2-9b7d-65b305f5798c"

        override fun getUuid(): String? {
            return uuid
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }
    }

    class AtlContourLinesOverlay : AtlTileCacheInfo(
        AppStrings.contourLines, "olConourLines", ".png", 14, true, true, "atlOlCl", null) {

        private var uuid: String? = "5fbe7005-ea58-4876-8d64-7d39d04c66d6"

        init {
            // Set in init, after the superclass constructor has run, so it replaces whatever tile
            // size that constructor set up.
            tileSize = 9
        }

        override fun getUuid(): String? {
            return uuid
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }
    }

    /**
     * Uses the 6-argument constructor without a fallback URL, so tiles depend entirely on the base
     * URL from CacheHelper.
     */
    class AtlOSMMapnikTileCacheInfo : AtlTileCacheInfo(
        AppStrings.osmMapnik, "OsmMapnik", ".png", 18, "osm", null) {

        private var uuid: String? = "0db817f1-0e3d-4696-a3e3-afefcfaacfc0"

        private val copyrightUrl = "https://openstreetmap.org/copyright"

        override fun getUuid(): String? {
            return uuid
        }

        override fun createOverlayView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View {
            val view = inflater.inflate(LayoutIds.attributionOverlayView, parent, false)
            view.findViewById<TextView>(ViewIds.copyrightText).text = "© OpenStreetMap"
            view.findViewById<TextView>(ViewIds.termsLink).apply {
                text = HtmlUtils.fromHtml("<a href=\"$copyrightUrl\">(Terms)</a>")
                isClickable = true
                movementMethod = LinkMovementMethod.getInstance()
            }
            return view
        }

        override fun getOverlays(ctx: Context): List<NavigationEntry> {
            return listOf(NavigationEntry.TextEntry(ctx.getString(AppStrings.osmAttribution), copyrightUrl))
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }
    }

    class AtlOpenSeaMapTiledOverlayCacheInfo : AtlTileCacheInfo(
        AppStrings.openSeaMap,
        "OpenSeaMap",
        ".png",
        17,
        true,
        "oseam",
        "https://tiles.openseamap.org/seamark/"
    ) {

        private var uuid: String? = "81542d00-ac56-4695-9810-cbbde86d1d68"

        init {
            tileSize = 11
            isTiledOverlay = true
        }

        override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            // Appends the image extension to the formatted URL, so a source URL u becomes u.png; a
            // null URL from a missing tile source stays null.
            return super.getTileUrl(tx, ty, zoomLevel)?.let { url ->
                val sb = StringBuilder(url)
                sb.append(imgFileExt)
                sb.toString()
            }
        }

        override fun getUuid(): String? {
            return uuid
        }

        override fun getOverlays(ctx: Context): List<NavigationEntry> {
            return listOf(NavigationEntry.LinkEntry("http://map.openseamap.org/legend.php?page=harbour"))
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }
    }

    /**
     * Shared by the cycling and hiking overlays. It fixes the .png extension, turns on zoom
     * buttons and scaled tiles, and passes a per-subclass fallback URL that the base
     * createTileSource uses.
     */
    abstract class WaymarkedTrailsBaseOverlay(
        labelResId: Int,
        localCacheName: String,
        maxZoomLevel: Int,
        atlId: String,
        uuid: String?,
        fallbackBaseUrl: String
    ) : AtlTileCacheInfo(labelResId, localCacheName, ".png", maxZoomLevel, true, true, atlId, fallbackBaseUrl) {

        private var uuid: String? = uuid

        override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            return super.getTileUrl(tx, ty, zoomLevel)?.let { url ->
                val sb = StringBuilder(url)
                sb.append(imgFileExt)
                sb.toString()
            }
        }

        override fun getUuid(): String? {
            return uuid
        }

        override fun createOverlayView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View {
            return inflater.inflate(LayoutIds.attributionOverlayView, parent, false).apply {
                findViewById<TextView>(ViewIds.copyrightText).run {
                    text = HtmlUtils.fromHtml("<a href=\"https://cycling.waymarkedtrails.org/help/legal\">©waymarkedtrails.org, OpenStreetMap contributors, CC by-SA 3.0</a>")
                }
                findViewById<TextView>(ViewIds.termsLink).apply {
                    visibility = View.GONE
                }
            }
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }

    }

    class WaymarkedTrailsCyclingTiledOverlay : WaymarkedTrailsBaseOverlay(
        AppStrings.waymarkedTrailsCycling,
        "WaymarkedTrailsBike",
        18,
        "wmkdt_b",
        "90adb44d-2b82-498e-9a62-c0392f688555",
        "https://tile.waymarkedtrails.org/cycling/"
    ) {

        /**
         * Built from label at construction; the hiking overlay does not override getDataSource the
         * way this class does.
         */
        private val trailSource = SimpleDataSource(label, "bikingtrail")

        override fun getDataSource(): DataSource {
            return trailSource
        }

        override fun getOverlays(ctx: Context): List<NavigationEntry> {
            return listOf(NavigationEntry.TextEntry(ctx.getString(AppStrings.waymarkedTrailsCyclingAttribution), "https://www.waymarkedtrails.org"))
        }

    }

    class WaymarkedTrailsHikingTiledOverlay : WaymarkedTrailsBaseOverlay(
        AppStrings.waymarkedTrailsHiking,
        "WaymarkedTrailsHiking",
        18,
        "wmkdt_h",
        "d6a24c75-a74e-4228-9b9c-0688d72f6c1d",
        "https://tile.waymarkedtrails.org/hiking/"
    ) {

        override fun getOverlays(ctx: Context): List<NavigationEntry> {
            return listOf(NavigationEntry.TextEntry(ctx.getString(AppStrings.waymarkedTrailsHikingAttribution), "https://www.waymarkedtrails.org"))
        }
    }

    /**
     * Builds sources with an appended URL suffix instead of using the base factory, and passes
     * useScaledTiles as false, unlike the overlays above.
     */
    abstract class ThunderforestTileCacheInfo protected constructor(
        labelResId: Int,
        localCacheName: String,
        maxZoomLevel: Int,
        atlId: String,
        uuid: String?,
        fallbackUrl: String
    ) : AtlTileCacheInfo(
        labelResId,
        localCacheName,
        ".png",
        maxZoomLevel,
        true,
        false,
        atlId,
        fallbackUrl
    ) {

        private var uuid: String? = uuid

        @Throws(ObfuscatedStrings.ObfuscatedStringException::class)
        private fun getUrlSuffix(): String {
            val obfusString = "WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo="
            return ObfuscatedStrings.decode(obfusString, "void")!!
        }

        override fun createTileSource(): LocationStatusProvider? {
            // Only the CacheHelper URL is read here; the constructor's fallbackUrl is not
            // consulted directly.
            return if (cacheHelper.getBaseUrl() != null) {
                val baseUrl = cacheHelper.getBaseUrl()!!
                // A failure to produce the suffix is logged and replaced by an empty suffix, so a
                // tile source is still built from the base URL alone.
                val urlSuffix = try {
                    getUrlSuffix()
                } catch (e: ObfuscatedStrings.ObfuscatedStringException) {
                    ErrorLogger.logException(e)
                    ""
                }
                BaseTileSource.OsmTileSource(baseUrl, urlSuffix)
            } else {
                ErrorLogger.logError("AtlTileCacheInfo: baseURL is null !!!")
                null
            }
        }
    }

    class LandscapeTCInfo : ThunderforestTileCacheInfo(
        AppStrings.thunderforestLandscape,
        "TFLandscape",
        18,
        "tfLS",
        "f4cbc1fe-3ad8-4e75-9b0e-1757bc49c6c2",
        "https://tile.thunderforest.com/landscape/"
    ) {

        /**
         * This class's own field; its getUuid and setLayerName use it rather than the value passed
         * to the parent constructor.
         */
        private var uuid: String? = "7515439c-4f93-4f52-909c-f92f38c2be9e"

        override fun getUuid(): String? {
            return uuid
        }

        override fun getOverlays(ctx: Context): List<NavigationEntry> {
            return listOf(NavigationEntry.TextEntry(ctx.getString(AppStrings.landscapeAttribution)))
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }
    }

    class OCMTCInfo : ThunderforestTileCacheInfo(
        AppStrings.openCycleMap,
        "OpenCycle",
        18,
        "tfOcm",
        "6a73b6a7-f74a-494e-9d27-3e76ce1e7bf8",
        "https://tile.thunderforest.com/cycle"
    ) {

        private var uuid: String? = "706b027c-e80f-4b68-855f-3e4df994c04c"

        override fun getUuid(): String? {
            return uuid
        }

        override fun getOverlays(ctx: Context): List<NavigationEntry> {
            return listOf(NavigationEntry.TextEntry(ctx.getString(AppStrings.openCycleMapAttribution)))
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }
    }

    class OutdoorsTCInfo : ThunderforestTileCacheInfo(
        AppStrings.thunderforestOutdoors,
        "TfOutdoors",
        18,
        "tfOutd",
        "929aa626-507f-44b3-8067-77c82fd803c6",
        "https://tile.thunderforest.com/outdoors"
    ) {

        private var uuid: String? = "c18a1c99-aef6-4a1c-99f7-3332e5c933ec"

        override fun getUuid(): String? {
            return uuid
        }

        override fun getOverlays(ctx: Context): List<NavigationEntry> {
            return listOf(NavigationEntry.TextEntry(ctx.getString(AppStrings.outdoorsAttribution)))
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }
    }

    /**
     * Uses the 6-argument constructor, so zoom buttons are on and scaled tiles off, with a
     * fallback URL supplied.
     */
    class OpenTopoMapsTileCacheInfo : AtlTileCacheInfo(
        AppStrings.openTopoMap, "OpenTopoMap", ".png", 17, "otm", "https://tile.opentopomap.org/") {

        private var uuid: String? = "826de579-6bfb-4d17-997d-fcf120b809c2"

        override fun getUuid(): String? {
            return uuid
        }

        override fun getTileError(ctx: Context): TiledMapLayer.TileError {
            // Returns a fixed error carrying the attribution string, which getOverlays reuses as
            // the annotation of its entry.
            return TiledMapLayer.TileError(AppStrings.openTopoMapAttribution)
        }

        override fun getOverlays(ctx: Context): List<NavigationEntry> {
            return listOf(
                NavigationEntry.AnnotatedEntry(
                    getTileError(ctx),
                    "https://opentopomap.org/about#verwendung"
                )
            )
        }

        override fun setLayerName(newName: String?) {
            this.uuid = newName
        }

        override fun createTileSource(): LocationStatusProvider? {
            // Unlike the base version, this does not fall back to the constructor's URL, and it
            // always passes .png as the suffix.
            val baseUrl = cacheHelper.getBaseUrl()
            return if (baseUrl != null) {
                BaseTileSource.OsmTileSource(baseUrl, ".png")
            } else {
                ErrorLogger.logError("AtlTileCacheInfo: baseURL is null !!!")
                null
            }
        }

    }

}
