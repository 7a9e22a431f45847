/*
 * Plugs offline .map files into the file-based tile layer. configure stores the chosen file and a
 * RenderConfig holding the theme name. getTileRenderer lazily builds a MapsforgeTileRenderer from
 * both. createView exposes the render configuration's view and re-initialises the existing
 * renderer when a file is opened from it. Per-file metadata comes from the nested MapFileInfo,
 * which reads the file header once in its constructor and reports title, bounding box and load
 * status. configure must run before getTileRenderer, which otherwise throws IllegalStateException.
 */
package com.miberen.mapapp.mapsforge

import geo.BoundingBox
import render.MapsforgeTileRenderer
import render.RenderConfig
import app.util.ErrorLogger
import mapfile.MapFileReader
import mapheader.MapFileHeaderInfo
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.ActivityResultHandler
import com.miberen.mapapp.FileTileLayer
import com.miberen.mapapp.TiledLayerInfo.LoadResult
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.projection.Projection
import com.miberen.mapapp.TileDownloadHandler
import com.miberen.mapapp.MapItemBase as TiledLayerBase
import com.miberen.mapapp.TiledMapLayer
import java.io.File

/**
 * Information/Renderer of Mapsforge map-files.
 */
class MapsforgeTileCacheInfo : FileTileLayer() {

    /**
     * Set together with mapFile in configure and null until then, so before configure createView
     * returns null and getTileRenderer throws.
     */
    private var renderConfig: RenderConfig? = null
    private var mapFile: File? = null

    /**
     * Built at most once by getTileRenderer and then reused; it stays null if construction failed.
     */
    private var tileRenderer: TileDownloadHandler? = null

    override var tileExtension: String = ".png"
        protected set

    override val fileExtensions: Array<String> = arrayOf(".map")

    override val sourceName: String = "Mapsforge"

    // setting the bounds is ignored
    override var bounds: BoundingBox
        get() = storedBounds ?: BoundingBox.default()
        set(_) {}

    init {
        isSuspended = true
    }

    override fun createView(activity: Activity, inflater: LayoutInflater): View? {
        renderConfig?.setCallbacks(object : ActivityResultHandler.Callbacks {
            override fun onSelected(errMsg: String) {}

            override fun openFile(ctx: Context, configNameSuggestion: String) {
                // Only an already built renderer is re-initialised; if none exists, the open
                // request is dropped, lastUpdated is left alone and the listener is not told.
                if (tileRenderer != null) {
                    lastUpdated = System.currentTimeMillis()
                    tileRenderer!!.init(ctx, renderConfig!!)
                    listener?.openFile(ctx, configNameSuggestion)
                }
            }
        })

        return renderConfig?.createView(activity, inflater)
    }

    override fun getConfigProvider(): ActivityResultHandler? = renderConfig

    override fun configure(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorReport: MessageLog?) {
        super.configure(ctx, initConfig, errorReport)
        val config = initConfig as FileTileLayer.FileConfig
        // tileSize is reset to 0 on every configure, before the map file and render configuration
        // are replaced.
        tileSize = 0
        this.mapFile = config.mapFile

        val rc = RenderConfig(ctx)
        rc.themeName = config.themeName
        renderConfig = rc
    }

    override fun createMapInfo(ctx: Context, mapFile: File, projectionRegistry: Projection): TiledLayerBase {
        return MapFileInfo(mapFile)
    }

    override fun getTileRenderer(ctx: Context): TileDownloadHandler? {
        if (mapFile == null) throw IllegalStateException("map file is null!!")
        if (renderConfig == null) throw IllegalStateException("renderConfig is null!!")

        // A failed construction is logged and leaves tileRenderer null, so the caller receives
        // null and the next call tries again.
        if (tileRenderer == null) try {
            tileRenderer = MapsforgeTileRenderer(ctx, mapFile!!, renderConfig!!)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        return tileRenderer
    }

    private class MapFileInfo(mapFile: File) : TiledLayerBase() {
        private var mapFileHeader: MapFileHeaderInfo? = null

        private var status: LoadResult? = null

        init {
            try {
                mapFileHeader = readMapInfo(mapFile)

                // A header read that returns null and one that throws both end as a failed
                // LoadResult, the first naming the file path and the second carrying the exception
                // message; only a non-null header gives the default LoadResult.
                status = if (mapFileHeader == null)LoadResult(false, "File info can not be read: " + mapFile.absolutePath)
                else LoadResult()
            } catch (e: Exception) {
                status = LoadResult(false, e.message)
            }

        }

        @Throws(Exception::class)
        private fun readMapInfo(file: File?): MapFileHeaderInfo? {
            if (file == null) {
                throw IllegalArgumentException("Map file must not be null !!")
            } else if (!file.isFile || !file.exists()) {
                throw IllegalArgumentException("Map file is not a file or does not exist !!")
            }
            val reader = MapFileReader(file)
            return reader.readHeader()
        }

        override fun getPriority(): Int = 12

        override fun getBoundingBox(): BoundingBox? {
            // Inside apply, bounds is resolved against the header, and its values are passed as
            // max latitude, max longitude, min latitude, min longitude; when the header could not
            // be read the method returns null.
            mapFileHeader?.apply {
                return BoundingBox(bounds.maxLat, bounds.maxLon, bounds.minLat, bounds.minLon)
            }
            return null
        }

        override fun getTitle(): String? {
            return mapFileHeader?.title
        }

        override fun getStyle(): LoadResult? = status
    }
}
