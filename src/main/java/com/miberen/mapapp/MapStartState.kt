package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import app.routes.LayerManager

/**
 * What the map screen knows about this start: how often the app was started, whether this is the
 * very first start, and whether the list screens show ads.
 */
class MapStartState {
    private var appStartCount = 0
    private var firstStart = false

    /** Set when the map shows an ad banner; the list screens it opens then show one too. */
    var showAds = false

    fun setAppStartCount(count: Int) {
        appStartCount = count
    }

    fun setFirstStart(first: Boolean) {
        firstStart = first
    }

    fun isFirstStart() = firstStart

    /** The usual start (centring on the own position) applies; on the very first start the tutorial comes first. */
    fun isReady() = !firstStart

    /**
     * A layer whose class is not in the app (its feature module is not installed) cannot be shown:
     * the user is told and the selection ends here. True if intercepted.
     */
    fun interceptLayerSelection(ctx: Context, layerInfo: LayerManager.LayerInfo): Boolean {
        val className = layerInfo.className ?: return false
        return try {
            // a map file's layer is stored under its key ("tc.mbtiles", ...), which names its class
            if (layerInfo.file == null) Class.forName(className)
            else MapAppSpecificsProvider.getInstance(ctx).getTileCacheInfoClass(className) ?: throw ClassNotFoundException(className)
            false
        } catch (e: ClassNotFoundException) {
            Toast.makeText(ctx, ctx.getString(R.string.layer_not_available, layerInfo.name), Toast.LENGTH_LONG).show()
            true
        }
    }
}
