package render

import android.content.Context
import com.miberen.mapapp.ActivityResultHandler
import com.miberen.mapapp.TileDownloadHandler
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.cache.InMemoryTileCache
import org.mapsforge.map.layer.renderer.DatabaseRenderer
import org.mapsforge.map.layer.renderer.RendererJob
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture
import java.io.File

/**
 * Draws the tiles of a Mapsforge `.map` file with the theme of a [RenderConfig] and writes them as
 * PNG files.
 */
class MapsforgeTileRenderer(ctx: Context, mapFile: File, config: RenderConfig) : TileDownloadHandler {

    private val displayModel = DisplayModel().apply { setFixedTileSize(TILE_SIZE) }
    private val mapData = MapFile(mapFile)

    /** Rendered tiles, so labels near a tile's edge match those drawn on its neighbours. */
    private val recentTiles = InMemoryTileCache(16)
    private val renderer: DatabaseRenderer
    private var theme: RenderThemeFuture

    init {
        // The factory's preset instance has no context, so its symbol cache (files) would fail.
        AndroidGraphicFactory.createInstance(ctx.applicationContext)
        renderer = DatabaseRenderer(mapData, AndroidGraphicFactory.INSTANCE, recentTiles, null, true, true, null)
        theme = loadTheme(config)
    }

    private fun loadTheme(config: RenderConfig): RenderThemeFuture =
        RenderThemeFuture(AndroidGraphicFactory.INSTANCE, config.createRenderTheme(), displayModel).also { it.run() }

    /** Takes the theme of [resultHandler] (a [RenderConfig]); the tiles drawn before keep the old one. */
    @Synchronized
    override fun init(ctx: Context, resultHandler: ActivityResultHandler) {
        val config = resultHandler as? RenderConfig ?: return
        theme.decrementRefCount()
        recentTiles.purge()
        theme = loadTheme(config)
    }

    /** Draws tile [x]/[y] of zoom [z] into [trgFile]; false if the file holds no data there or drawing failed. */
    @Synchronized
    override fun shouldDownload(x: Long, y: Long, z: Int, trgFile: File): Boolean {
        val tile = Tile(x.toInt(), y.toInt(), z.toByte(), TILE_SIZE)
        if (!mapData.supportsTile(tile)) return false
        val job = RendererJob(tile, mapData, theme, displayModel, 1f, false, false)
        val bitmap = renderer.executeJob(job) ?: return false
        try {
            recentTiles.put(job, bitmap)
            trgFile.parentFile?.mkdirs()
            trgFile.outputStream().use { bitmap.compress(it) }
        } finally {
            bitmap.decrementRefCount()
        }
        return true
    }

    companion object {
        private const val TILE_SIZE = 256
    }
}
