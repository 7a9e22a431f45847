package wms

/**
 * A layer of a WMS (or TMS) server: its [version], service URL, spatial reference id (3857 and
 * 900913 are web mercator, 4326 is lat/lon), layer name and image format.
 */
class WmsSource(
    val version: WmsVersion,
    val baseUrl: String,
    srid: Int,
    val layer: String,
    val format: String
) {
    /** Web mercator unless the server wants lat/lon (4326). */
    val srid: Int = if (srid == 4326 || srid == 900913) srid else 3857

    var isTransparent = false
        private set

    fun setTransparent(transparent: Boolean) {
        isTransparent = transparent
    }

    /** The format's file extension, e.g. "png" for "image/png". */
    val extension: String
        get() = format.substringAfter('/').substringBefore(';')
}
