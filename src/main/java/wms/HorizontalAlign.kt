package wms

import com.miberen.mapapp.LocationStatusProvider
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.pow

/** Tile URLs of a WMS layer: a GetMap request for the box each web-mercator tile covers. */
class HorizontalAlign(private val source: WmsSource) : LocationStatusProvider {

    override fun getCount(): Int = 0

    override fun getProviderName(): String = source.baseUrl

    override fun getVersion(): String = source.version.text

    override fun getUnit(): String = "wms"

    override fun getThreshold(i: Int): Int = 0

    override fun getStatusCode(i: Int): Int = 0

    override fun formatValue(x: Long, y: Long, zoom: Int): String {
        val n = 2.0.pow(zoom)
        val box = if (source.srid == 4326) {
            doubleArrayOf(x / n * 360 - 180, lat(y + 1, n), (x + 1) / n * 360 - 180, lat(y, n))
        } else {
            val size = 2 * HALF_WORLD / n
            doubleArrayOf(-HALF_WORLD + x * size, HALF_WORLD - (y + 1) * size, -HALF_WORLD + (x + 1) * size, HALF_WORLD - y * size)
        }
        // WMS 1.3.0 with EPSG:4326 takes the box as lat/lon
        val bbox = if (source.version == WmsVersion.V1_3_0 && source.srid == 4326) {
            doubleArrayOf(box[1], box[0], box[3], box[2])
        } else box
        val base = source.baseUrl
        val sep = if (base.endsWith("?") || base.endsWith("&")) "" else if (base.contains('?')) "&" else "?"
        val crs = if (source.version == WmsVersion.V1_3_0) "CRS" else "SRS"
        return base + sep + "SERVICE=WMS&REQUEST=GetMap&VERSION=${source.version.text}&LAYERS=${source.layer}&STYLES=" +
                "&FORMAT=${source.format}&TRANSPARENT=${if (source.isTransparent) "TRUE" else "FALSE"}" +
                "&$crs=EPSG:${source.srid}&WIDTH=256&HEIGHT=256&BBOX=" +
                bbox.joinToString(",") { String.format(Locale.US, "%.6f", it) }
    }

    private fun lat(y: Long, n: Double): Double = atan(kotlin.math.sinh(PI * (1 - 2 * y / n))) * 180 / PI

    private companion object {
        const val HALF_WORLD = 20037508.342789244
    }
}
