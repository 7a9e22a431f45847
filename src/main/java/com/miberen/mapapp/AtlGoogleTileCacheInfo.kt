/*
 * Builds query-string tile URLs for road, satellite and terrain layers that share one abstract
 * base and differ only in their constructor arguments. The superclass base URL is extended with x,
 * y and z parameters and, for layers created with appendLanguage, the device language. These
 * layers report themselves as not cacheable and show a fixed overlay view.
 */
package com.miberen.mapapp

import res.AppStrings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.util.Locale

abstract class AtlGoogleTileCacheInfo(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    atlId: String,
    uuid: String?,
    appendLanguage: Boolean
) : AtlTileCacheInfo(labelResId, localCacheName, imgFileExt, maxZoomLevel, false, atlId) {

    private var uuid: String? = uuid

    private val appendLanguage: Boolean = appendLanguage

    /**
     * Read once at construction, so a later change of the default locale does not affect URLs from
     * an existing instance.
     */
    private val languageCode: String = Locale.getDefault().language

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        val baseUrl = baseUrl ?: return null
        val sb = StringBuilder(baseUrl)
        // Appended without a separator, so the base URL must already end with '?' or '&'; for
        // tx=3, ty=5, zoom 7 and language "en" the result ends in x=3&y=5&z=7&hl=en.
        sb.append("x=${tx}&y=${ty}&z=$zoomLevel")
        if (appendLanguage) {
            sb.append("&hl=$languageCode")
        }
        return sb.toString()
    }

    override val isNotCacheable: Boolean
        get() = true

    override fun getUuid(): String? {
        return uuid
    }

    override fun createOverlayView(ctx: Context, parent: ViewGroup?, inflater: LayoutInflater): View {
        return inflater.inflate(LayoutIds.googleOverlayView, parent, false)
    }

    override fun setLayerName(newName: String?) {
        this.uuid = newName
    }

    /**
     * Road and terrain append the language parameter, satellite does not.
     */
    class GRoadTC : AtlGoogleTileCacheInfo(AppStrings.googleRoad, "groad", ".png", 17, "grd", "705a0177-df9c-444a-b842-ad8fe5d67daa", true)

    class GSatTC : AtlGoogleTileCacheInfo(AppStrings.googleSatellite, "gsat", ".jpeg", 19, "gst", "15f73a31-979b-48c5-b632-97afb94c182b", false)

    class GTerrTC : AtlGoogleTileCacheInfo(AppStrings.googleTerrain, "gterrain", ".jpg", 15, "gtr", "757ab9de-1c84-4e52-b988-adadeb26a85d", true)

}
