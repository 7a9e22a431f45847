/*
 * Builds tile image URLs from tile x, y and zoom for several URL schemes, each subclass
 * implementing formatValue and getUnit on top of a shared base URL and optional suffix. The base
 * exposes the URL as getProviderName and the suffix as getVersion, which subclasses append after
 * the tile coordinates. The status code and threshold are fixed at 0. TmsTileSource flips the row
 * index and then delegates to an internal OsmTileSource, so both share the zoom/x/y layout.
 */
package com.miberen.mapapp

import java.util.Locale
import kotlin.math.pow

/**
 * This defines a common base for tile source classes. This combines the [LocationStatusProvider]
 * and dedicated url formatting.
 *
 */
abstract class BaseTileSource protected constructor(
    private val baseURL: String,
    private val suffix: String?
) : LocationStatusProvider {

    private var maxZoom = 0

    override fun getProviderName(): String {
        return baseURL
    }

    override fun getStatusCode(zoom: Int): Int {
        return 0
    }

    override fun getVersion(): String? {
        return suffix
    }

    override fun getThreshold(zoom: Int): Int {
        return 0
    }

    override fun getCount(): Int {
        return maxZoom
    }

    /**
     * Bing quadkey urls.
     */
    class BingTileSource(
        baseUrl: String,
        suffix: String?,
        /** Supports Bing's way of handling the locale. */
        locale: Boolean
    ) : BaseTileSource(baseUrl, suffix) {

        /**
         * Query tail appended after the quadkey: the suffix, plus an mkt parameter when locale is
         * requested. For example, suffix "?g=1" with a default locale of en_US gives
         * "?g=1&mkt=en-US". With no suffix the tail starts with "?", and it is null when both are
         * absent.
         */
        private val mktQuery: String?
        private val bingMaxZoom = 1

        init {
            val sb = StringBuilder()
            suffix?.let { sb.append(it) }
            if (locale) {
                val l = Locale.getDefault()
                sb.append(if (suffix == null) "?" else "&").append("mkt=").append(l.language)
                    .append("-")
                    .append(l.country)
            }
            mktQuery = if (sb.length > 0) sb.toString() else null
        }

        override fun getUnit(): String {
            return "bing"
        }

        override fun getCount(): Int {
            return bingMaxZoom
        }

        /**
         * Convert a (x,y,zoom) triplet to a Bing QuadKey.
         *
         * @param tileX The x index of the tile.
         * @param tileY The y index of the tile.
         * @param zoom The zoom level.
         * @return The QuadKey.
         */
        private fun toQuadKey(tileX: Long, tileY: Long, zoom: Int): String {
            // Emits one digit per zoom level, from the highest bit down, adding 1 for the x bit
            // and 2 for the y bit. For x=3, y=5, zoom=3 the digits are 2, 1, 3, giving "213"; zoom
            // 0 yields an empty key.
            val qk = StringBuilder()
            var i = zoom

            while (i > 0) {
                var digit = 0
                val mask = 1L shl i - 1
                if (tileX and mask != 0L) {
                    digit++
                }
                if (tileY and mask != 0L) {
                    digit++
                    digit++
                }
                qk.append(('0'.toInt() + digit).toChar())
                i--
            }
            return qk.toString()
        }

        override fun formatValue(tileX: Long, tileY: Long, zoom: Int): String {
            val qk = toQuadKey(tileX, tileY, zoom)
            val sb = StringBuilder()
            sb.append(getProviderName()).append(qk)
            mktQuery?.let { sb.append(it) }
            return sb.toString()
        }
    }

    /**
     * Google url.
     */
    class GoogleTileSource(baseUrl: String, suffix: String?) : BaseTileSource(baseUrl, suffix) {
        override fun getUnit(): String {
            return "google"
        }

        override fun formatValue(tileX: Long, tileY: Long, zoom: Int): String {
            val buff = StringBuilder()
            // The base URL is used as is, with no separator added before x=, so it has to end
            // where a query parameter can follow.
            buff.append(getProviderName()).append("x=$tileX")
                .append("&y=$tileY").append("&z=$zoom")
            getVersion()?.let { buff.append(it) }
            return buff.toString()
        }
    }

    /**
     * OSM.
     */
    class OsmTileSource(baseUrl: String, suffix: String?) :
        BaseTileSource(TileSourceUtils.withTrailingSlash(baseUrl), suffix) {

        override fun getUnit(): String {
            return "osm"
        }

        /**
         * The base URL already ends in a slash from the constructor, so the layout is
         * base/zoom/x/y followed by the suffix.
         */
        override fun formatValue(tileX: Long, tileY: Long, zoom: Int): String {
            return StringBuilder(getProviderName()).append(zoom).append("/")
                .append(tileX).append("/").append(tileY)
                .apply { getVersion()?.let { append(it) } }.toString()
        }
    }

    /**
     * TMS.
     */
    class TmsTileSource(baseUrl: String, suffix: String?) : BaseTileSource(baseUrl, suffix) {

        /**
         * Built from the raw baseUrl; it adds the trailing slash and the zoom/x/y layout itself.
         */
        private val osmSource: OsmTileSource = OsmTileSource(baseUrl, suffix)

        override fun getUnit(): String {
            return "tms"
        }

        override fun formatValue(tileX: Long, tileY: Long, zoom: Int): String {
            /*
             * TMS counts the rows from the other side, so the y index is flipped
             * within the 2^zoom rows of the zoom level.
             */
            val tmsY = (2.0.pow(zoom) - tileY - 1).toLong()
            // At zoom 3 there are 8 rows, so tileY 2 becomes 8 - 2 - 1 = 5 before formatting.
            return osmSource.formatValue(tileX, tmsY, zoom)
        }
    }

    /**
     * ZYX
     */
    class ZyxTileSource(baseUrl: String, suffix: String?) : BaseTileSource(baseUrl, suffix) {
        override fun getUnit(): String {
            return "zyx"
        }

        override fun formatValue(tileX: Long, tileY: Long, zoom: Int): String {
            // Same as OSM but with y before x, and no trailing slash is added to the base URL
            // here.
            return StringBuilder(getProviderName()).append(zoom).append("/")
                .append(tileY).append("/").append(tileX)
                .apply { getVersion()?.let { append(it) } }.toString()
        }

    }

    /**
     * A collection of utils for tile sources.
     */
    companion object TileSourceUtils {

        private fun withTrailingSlash(url: String): String {
            return if (!url.endsWith("/")) {
                StringBuilder(url).append("/").toString()
            } else url
        }
    }
}
