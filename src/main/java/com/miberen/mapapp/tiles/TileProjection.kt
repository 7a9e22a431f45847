package com.miberen.mapapp.tiles

import android.content.Context
import app.routes.LayerManager
import com.miberen.mapapp.TiledMapLayer

/** Resolves the tiled map layer for a stored layer id; set up once at app start. */
object TileProjection {

    private var appContext: Context? = null

    /** Loads the layer definitions, so the first map screen finds its layer at once. */
    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        LayerManager.getInstance(ctx.applicationContext)
    }

    @JvmStatic
    fun getInstance(ctx: Context): TileProjection {
        if (appContext == null) init(ctx)
        return this
    }

    /** The layer with [layerId]; when there is none and [useFallback], the first base layer (id 0). */
    @JvmOverloads
    fun getTiledMapLayer(ctx: Context, layerId: Long, useFallback: Boolean = true): TiledMapLayer? {
        val manager = LayerManager.getInstance(ctx.applicationContext)
        return manager.getLayer(ctx, layerId) ?: if (useFallback && layerId != 0L) manager.getLayer(ctx, 0L) else null
    }
}
