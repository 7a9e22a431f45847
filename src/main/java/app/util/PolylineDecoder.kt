/*
 * Decodes and encodes encoded polyline text, where each point is stored as differences from the
 * previous point's values scaled by 1e5, so decode keeps running sums in lat, lon and ele. encode
 * writes no elevation values, so its output decodes correctly only with withElevation false.
 */
package app.util

import geo.GeoPoint
import geo.GeoPoint3

/**
 * Encoded polyline format (precision 1e5), optionally with a third value per point holding the
 * elevation in centimetres.
 */
class PolylineDecoder {

    fun decode(encoded: String, withElevation: Boolean = false): List<GeoPoint> {
        val points = ArrayList<GeoPoint>()
        var index = 0
        var lat = 0L
        var lon = 0L
        var ele = 0L
        fun next(): Long {
            var result = 0L
            var shift = 0
            var b: Int
            do {
                // Each character minus 63 carries 5 bits, lowest group first; a value of 0x20 or
                // more means another group follows.
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
            } while (b >= 0x20)
            // The lowest bit holds the sign: odd results are negative, e.g. 3 gives -2 and 4 gives
            // 2.
            return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
        }
        while (index < encoded.length) {
            lat += next()
            lon += next()
            if (withElevation) ele += next()
            points.add(GeoPoint(lat / 1e5, lon / 1e5, if (withElevation) (ele / 100.0).toFloat() else 0f))
        }
        return points
    }

    fun encode(points: List<GeoPoint3>): String {
        val sb = StringBuilder()
        var pLat = 0L
        var pLon = 0L
        fun put(value: Long) {
            // The reverse of the decoder's sign rule: -2 becomes 3 and 2 becomes 4.
            var v = if (value < 0) (value shl 1).inv() else value shl 1
            while (v >= 0x20) {
                sb.append(((0x20L or (v and 0x1f)) + 63).toInt().toChar())
                v = v shr 5
            }
            sb.append((v + 63).toInt().toChar())
        }
        for (p in points) {
            val lat = Math.round(p.latitude * 1e5)
            val lon = Math.round(p.longitude * 1e5)
            put(lat - pLat)
            put(lon - pLon)
            pLat = lat
            pLon = lon
        }
        return sb.toString()
    }
}
