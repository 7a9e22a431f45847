package wms

import com.miberen.mapapp.LocationStatusProvider
import kotlin.math.pow

/**
 * Tile URLs of a TMS layer (as GeoWebCache serves it):
 * `{url}/{version}/{layer}@EPSG:{srid}@{ext}/{z}/{x}/{y}.{ext}`, rows counted from the south.
 */
class TMSTileSource(private val source: WmsSource) : LocationStatusProvider {

    override fun getCount(): Int = 0

    override fun getProviderName(): String = source.baseUrl

    override fun getVersion(): String = TMS_VERSION

    override fun getUnit(): String = "tms"

    override fun getThreshold(i: Int): Int = 0

    override fun getStatusCode(i: Int): Int = 0

    override fun formatValue(x: Long, y: Long, zoom: Int): String {
        val tmsY = (2.0.pow(zoom) - y - 1).toLong()
        val base = source.baseUrl.trimEnd('/')
        val ext = source.extension
        return "$base/$TMS_VERSION/${source.layer}@EPSG:${source.srid}@$ext/$zoom/$x/$tmsY.$ext"
    }

    private companion object {
        const val TMS_VERSION = "1.0.0"
    }
}
