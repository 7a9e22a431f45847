package com.miberen.mapapp

import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import geo.BoundingBox
import app.util.ErrorLogger
import com.miberen.mapapp.MessageLog as ErrorHandler
import java.io.IOException

/**
 * Base class for tiled map layers that need to have a "tile not available" tile.
 */
abstract class TileOobLayer : TiledMapLayer {

    protected var oobTileAssetName: String = "tile_oob_256.png"

    protected var appContext: Context? = null
        private set

    private val projection2 = TileMath()
    private val outLatLon = DoubleArray(2)

    protected constructor(oobTileAssetName: String = "tile_oob_256.png") : super() {
        this.oobTileAssetName = oobTileAssetName
    }

    protected constructor(name: String?, maxZoom: Int, localCacheName: String, imgFileExt: String, tileSize: Int) :
            super(name, maxZoom, localCacheName, imgFileExt, tileSize)

    abstract var coverageBounds: BoundingBox
        protected set

    /**
     * Returns the WGS84 lat/lon for the tile x,y & zoom.
     *
     * @param x Tile-Index x
     * @param y Tile-Index y
     * @param z Zoom-Level
     */
    protected fun tileToWGS84(x: Long, y: Long, z: Int, latLonReuse: DoubleArray) {
        latLonReuse[0] = projection2.tileYToLat(y, z, tileSizePx)
        latLonReuse[1] = projection2.tileXToLon(x, z, tileSizePx)
    }

    /**
     * Pass the context to this layer to the out of bounds layer can access certain resources of the app (apk).
     */
    fun initContext(ctx: Context) {
        // Keeps the application context so the layer holds no reference to an Activity.
        appContext = ctx.applicationContext
    }

    /**
     * Returns true if the tile intersects the coverage bounds.
     */
    open fun isCovered(tileX: Long, tileY: Long, zoom: Int) : Boolean {
        return intersectsBbox(coverageBounds, tileX, tileY, zoom)
    }

    private val bbox = BoundingBox()
    /**
     * Checks the top-left corner, then the opposite corner and the two mixed corners. Last it
     * checks a box built from the corners, which catches a coverage box lying fully inside the
     * tile. Uses the shared outLatLon and bbox to avoid allocating per tile, so calls must not
     * overlap.
     */
    protected fun intersectsBbox(box: BoundingBox, tileX: Long, tileY: Long, zoom: Int): Boolean {
        // outLatLon holds the latitude at index 0 and the longitude at index 1.
        tileToWGS84(tileX, tileY, zoom, outLatLon)

        if (box.contains(outLatLon[0], outLatLon[1])) {
            return true
        }

        val tlLat = outLatLon[0]
        val tlLon = outLatLon[1]

        // x+1, y+1 gives the tile's opposite corner.
        tileToWGS84(tileX + 1, tileY + 1, zoom, outLatLon)

        if (box.contains(outLatLon[0], outLatLon[1]) ||
                box.contains(outLatLon[0], tlLon) ||
                box.contains(tlLat, outLatLon[1])) {
            return true
        }

        bbox.set(tlLat, outLatLon[1], outLatLon[0], tlLon)

        return box.intersects(bbox)
    }

    /**
     * Checks the tile containing the given lat/lon point, see [isCovered].
     *
     * @param lat The latitude
     * @param lon The longitude
     * @param z The zoom level
     */
    open fun isPointCovered(lat: Double, lon: Double, z: Int): Boolean {
        val tileX = projection2.lonToTileX(lon, z, tileSizePx, true)
        val tileY = projection2.latToTileY(lat, z, tileSizePx, true)
        return isCovered(tileX, tileY, z)
    }

    override fun getCachedTileKey(tileX: Long, tileY: Long, zoom: Int): String {
        // Tiles for which isCovered is false all share one key, cacheName followed by "oob", so one
        // cached image serves all of them.
        if (!isCovered(tileX, tileY, zoom)) {
            val sb = StringBuilder()
            if (cacheName != null) {
                sb.append(cacheName)
            }
            sb.append("oob")
            return sb.toString()
        }

        return super.getCachedTileKey(tileX, tileY, zoom)
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        // When isCovered is false no URL is built, so no download is attempted.
        return if (!isCovered(tileX, tileY, zoom)) {
            null
        } else super.getTileUrl(tileX, tileY, zoom)
    }

    override fun configure(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorHandler: ErrorHandler?) {
        super.configure(ctx, initConfig, errorHandler)

        appContext = ctx.applicationContext
    }

    override fun createTileJob(tile: TileDescriptor): BaseTileLoader {
        // Needs appContext from configure or initContext first, or the !! throws.
        return if (isNotBusy && !isCovered(tile.x, tile.y, tile.zoom)) {
            OobTileLoader(appContext!!, tile, oobTileAssetName)
        } else {
            super.createTileJob(tile)
        }
    }

    override fun getTileCachePath(tileX: Long, tileY: Long, zoom: Int): String? {
        return if (!isCovered(tileX, tileY, zoom)) {
            null
        } else super.getTileCachePath(tileX, tileY, zoom)
    }

    /** The area this layer has tiles for. */
    val tileBounds: BoundingBox get() = coverageBounds

    /** True if the layer has a tile for [lat]/[lon] at [zoom]. */
    fun covers(lat: Double, lon: Double, zoom: Int): Boolean =
        zoom in minZoomLevel..maxZoomLevel && isPointCovered(lat, lon, zoom)

    /**
     * Returns the coverage bounds of this layer.
     */
    open val boundingBox: BoundingBox
        get() = coverageBounds

    /**
     * Background task to handle tile-images that are outside the coverage bounds.
     *
     */
    class OobTileLoader(ctx: Context, tile: TileDescriptor, private val assetName: String) : FileTileLoader(tile) {

        private val assets: AssetManager = ctx.assets

        override fun run() {
            ErrorLogger.logMessage("OOB Runnable run() ...")

            try {
                try {
                    val `is` = assets.open(assetName)

                    `is`.use {
                        val bm = BitmapFactory.decodeStream(it)
                        // If decoding yields null, no tile state is set and only onJobFinished
                        // runs.
                        if (bm != null) {
                            fsProvider.cacheTile(tile, CachedTile(bm))
                            fsProvider.notifyResult(loadCallback, 1, tile)
                        }
                    }

                } catch (e: IOException) {
                    ErrorLogger.logError(e)
                    fsProvider.notifyResult(loadCallback, 2, tile)
                } catch (e: OutOfMemoryError) {
                    ErrorLogger.logError(e)
                    fsProvider.notifyOutOfMemory(loadCallback, tile)
                }

            } finally {
                // Runs on every path, including an IOException, OutOfMemoryError and a null
                // bitmap.
                fsProvider.releaseTile(tile)
            }
        }
    }

    companion object

}
