/*
 * Looks up the tile server address for one map layer and points the layer at it. `load` sends an
 * asynchronous request built from the layer ids, and the reply reaches either `handleResponse` or
 * `reportError`. A successful reply makes the first server in its "result" array the active base
 * URL and suffix, and every server entry is stored. A failed reply switches to the fallback URL
 * when one was supplied. `isPending` tells callers whether a usable base URL has been set.
 */
package com.miberen.mapapp

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import res.AppStrings as LibStrings
import app.util.ExceptionMessages
import com.miberen.mapapp.TileConfigListener as IAtlTileCacheInfo

class ServerTileInfo private constructor(private val layer: TiledMapLayer, private val urls: Array<String>, private val fallbackUrl: String?) {

    var tileUrl: String? = null
        private set
    var suffix: String? = null
        private set
    /**
     * Starts true. It is cleared only after a non-empty server list is parsed or after a fallback
     * URL is applied, so an error with no fallback leaves it true.
     */
    var isPending: Boolean = true
        private set
    private val tileServers: MutableList<Entry> = ArrayList()

    /**
     * With a fallback URL, the layer is switched to it and the error is reported as a fallback
     * case. Without one, the error is reported as unknown and `tileUrl` keeps its current value. A
     * layer that implements the cache-info listener is told in both cases.
     */
    private fun reportError(listener: TiledMapLayer.TileLoadListener, msg: String?) {
        if (fallbackUrl != null) {
            this.tileUrl = fallbackUrl
            layer.assignBaseUrl(fallbackUrl)
            this.isPending = false
            listener.onError(layer, TiledMapLayer.TileLoadListener.ErrorType.ERR_NO_TILESERVER_URL_USING_FALLBACK, msg)
        } else {
            listener.onError(layer, TiledMapLayer.TileLoadListener.ErrorType.ERR_UNKNOWN, msg)
        }

        if (layer is IAtlTileCacheInfo) {
            layer.onTileServerError(msg)
        }
    }

    private fun handleResponse(listener: TiledMapLayer.TileLoadListener, response: JSONObject) {
        try {
            val jServerInfos = response.getJSONArray("result")
            // An empty array changes nothing and calls no listener, so `isPending` stays true.
            if (jServerInfos.length() > 0) {
                val max = jServerInfos.length()
                for (ix in 0 until max) {
                    val jsServerInfo = jServerInfos.getJSONObject(ix)
                    val url = jsServerInfo.getString("tsUrl")

                    val suffix = if (jsServerInfo.has("suffix")) {
                        jsServerInfo.getString("suffix")
                    } else {
                        null
                    }

                    // the first server entry becomes the active tile server
                    if (ix == 0) {
                        this.tileUrl = url
                        layer.assignBaseUrl(url)
                        this.suffix = suffix
                    }
                    // The first entry is stored too, so `tileServers[0]` matches `tileUrl`.
                    tileServers.add(Entry(jsServerInfo, url, suffix))
                }

                if (layer is IAtlTileCacheInfo) {
                    layer.onTileServerInfoLoaded()
                }

                this.isPending = false

                listener.onWarning(layer, null)
            }
        } catch (e: JSONException) {
            // A missing "result" or "tsUrl" key stops parsing here. Entries added before the bad
            // one stay in `tileServers`, and `tileUrl` is already set if entry 0 was parsed.
            reportError(listener, ExceptionMessages.format(e))
        }
    }

    /**
     * When offline, no request is made and the listener receives a no-network retry error.
     * Otherwise the result arrives later through the callbacks. Both paths return true.
     */
    fun load(ctx: Context, listener: TiledMapLayer.TileLoadListener): Boolean {
        if (MapServerClient.isOnline(ctx)) {
            val url = MapServerClient.buildLayerUrl(ctx, *urls)

            MapServerClient.fetchAsync(ctx, url, { response -> handleResponse(listener, response) }, object : ErrorReporter {
                override fun onError(errorCode: ErrorReporter.ErrorCode, msg: String?) {
                    // A null message is replaced by the generic request-failed string.
                    reportError(listener, msg ?: ctx.getString(LibStrings.requestFailed))
                }
            })
        } else {
            listener.onError(layer, TiledMapLayer.TileLoadListener.ErrorType.ERR_NO_NETWORK_RETRY, null)
            return true
        }
        return true
    }

    /**
     * Wraps a single layer id in a one-element array for URL building.
     */
    constructor(tcInfo: TiledMapLayer, atlLayerId: String, s: String?) : this(tcInfo, arrayOf(atlLayerId), s)

    class Entry(private val result: JSONObject, private val baseUrl: String, private val suffix: String?)

}
