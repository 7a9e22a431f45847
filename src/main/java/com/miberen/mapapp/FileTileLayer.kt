package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.util.ErrorLogger
import com.miberen.mapapp.projection.DefaultProjection
import com.miberen.mapapp.projection.Projection
import geo.BoundingBox
import java.io.File

/**
 * A layer showing a local map file (MBTiles, Mapsforge, ...). Its [getTileRenderer] makes the tiles
 * into the tile cache, from where they are loaded like downloaded ones.
 */
abstract class FileTileLayer : TiledMapLayer() {

    /** The config of a map-file layer; [themeName] is the render theme of vector maps (null: the default). */
    open class FileConfig(
        val mapFile: File,
        label: String,
        val themeName: String? = null,
        tileSize: Int = 256,
        maxZoomLevel: Int = 20
    ) : LayerConfig(
        "", label, mapFile.nameWithoutExtension + "-" + Integer.toHexString(mapFile.absolutePath.hashCode()),
        ".png", tileSize, maxZoomLevel, tileSize, true, false
    )

    /** The extension of the tile files made. */
    open var tileExtension: String = ".png"
        protected set

    /** The extensions of the files this layer shows. */
    abstract val fileExtensions: Array<String>

    /** The kind of map file, as shown to the user. */
    abstract val sourceName: String

    /** The area the file covers, as its header tells. */
    protected var storedBounds: BoundingBox? = null

    open var bounds: BoundingBox
        get() = storedBounds ?: BoundingBox.world()
        set(value) {
            storedBounds = value
        }

    /** The map file shown, set by [configure]. */
    var layerFile: File? = null
        private set

    /** When the look of the layer last changed; cached tiles made before are made again. */
    var lastUpdated = 0L

    /** Told when the layer's settings view has chosen another file or theme. */
    var listener: ActivityResultHandler.Callbacks? = null

    private var appContext: Context? = null

    /** The layer's settings view, if it has settings. */
    open fun createView(activity: Activity, inflater: LayoutInflater): View? = null

    /** Receives the results of screens the settings view starts. */
    open fun getConfigProvider(): ActivityResultHandler? = null

    /** Reads what the file tells about itself. */
    abstract fun createMapInfo(ctx: Context, mapFile: File, projectionRegistry: Projection): MapItemBase

    /** Makes the tiles of the file; null if it cannot. */
    abstract fun getTileRenderer(ctx: Context): TileDownloadHandler?

    /** Needs a [FileConfig]; a file that cannot be read is reported to [errorReport] and leaves the layer suspended. */
    override fun configure(ctx: Context, initConfig: LayerConfig, errorReport: MessageLog?) {
        super.configure(ctx, initConfig, errorReport)
        val file = (initConfig as FileConfig).mapFile
        layerFile = file
        appContext = ctx.applicationContext
        imgFileExt = tileExtension
        val info = createMapInfo(ctx, file, DefaultProjection())
        val result = info.style
        if (result != null && !result.isSuccess) {
            errorReport?.addError(file.name, result.message ?: file.absolutePath)
            isSuspended = true
            return
        }
        storedBounds = info.boundingBox
        if (info.maxZoom > 0) maxZoomLevel = info.maxZoom
        isSuspended = false
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = null

    override fun getTileOverlay(ctx: Context): TileDownloadHandler? = getTileRenderer(ctx)

    override fun isValidCacheFile(ctx: Context, f: File): Boolean = f.lastModified() >= lastUpdated

    override fun createTileJob(tile: TileDescriptor): BaseTileLoader = RenderTileJob(tile)

    /** Makes the tile's cache file unless a valid one exists, then loads it. */
    private inner class RenderTileJob(tile: TileDescriptor) : FileTileLoader(tile) {
        override fun run() {
            val ctx = appContext
            val target = fsProvider.getTileFile(tile)
                ?: ctx?.let { tile.getCacheFile(MapAppUtils.getCacheRootDir(it)) }
            if (ctx == null || target == null || isSuspended) {
                fsProvider.notifyResult(loadCallback, 4, tile)
                fsProvider.releaseTile(tile)
                return
            }
            if (!target.isFile || !isValidCacheFile(ctx, target)) {
                val made = try {
                    getTileRenderer(ctx)?.shouldDownload(tile.tileX, tile.tileY, tile.zoom, target) == true
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                    false
                }
                if (!made) {
                    fsProvider.notifyResult(loadCallback, 4, tile)
                    fsProvider.releaseTile(tile)
                    return
                }
            }
            super.run()
        }
    }
}
