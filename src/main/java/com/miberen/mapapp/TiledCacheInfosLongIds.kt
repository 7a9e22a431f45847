package com.miberen.mapapp

import android.content.Context
import app.routes.LayerManager

/** Loads layers by id; ids that name no layer are left out. */
object TiledCacheInfosLongIds {

    fun get(ctx: Context, ids: LongArray): List<TiledMapLayer> {
        val manager = LayerManager.getInstance(ctx)
        return ids.asList().mapNotNull { manager.getLayer(ctx, it) }
    }
}
