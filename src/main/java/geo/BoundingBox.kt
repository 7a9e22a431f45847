/*
 * Holds a mutable latitude/longitude box as four edge fields and offers containment and overlap
 * tests, growth by another box, corner and centre points, and conversions to a parcel and to comma
 * text. Most methods change the box in place and return it, so calls can be chained, and several
 * names forward to one shared implementation. The text form written by toString and parsed by
 * fromString, and the parcel layout, both keep the constructor's north, east, south, west order.
 */
package geo

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.max
import kotlin.math.min

/**
 * A latitude/longitude box in degrees, given as north, east, south, west.
 */
class BoundingBox(
    var north: Double = 0.0,
    var east: Double = 0.0,
    var south: Double = 0.0,
    var west: Double = 0.0,
) : Parcelable {

    val latNorth: Double get() = north
    val latSouth: Double get() = south
    val lonEast: Double get() = east
    val lonWest: Double get() = west

    /**
     * Spans are plain differences, e.g. north 50 and south 40 give 10; they are negative while the
     * edges are out of order, which normalize corrects.
     */
    val latSpan: Double get() = north - south
    val lonSpan: Double get() = east - west

    fun set(north: Double, east: Double, south: Double, west: Double): BoundingBox {
        this.north = north
        this.east = east
        this.south = south
        this.west = west
        return this
    }

    fun set(other: BoundingBox): BoundingBox = set(other.north, other.east, other.south, other.west)

    fun setFrom(other: BoundingBox): BoundingBox = set(other)

    /**
     * Both ranges are closed, so a point on an edge counts as inside.
     */
    fun contains(lat: Double, lon: Double): Boolean = lat in south..north && lon in west..east

    fun contains(point: GeoPoint3): Boolean = contains(point.latitude, point.longitude)

    /**
     * Boxes that only share an edge or a corner count as intersecting, since all four comparisons
     * allow equality.
     */
    fun intersects(other: BoundingBox): Boolean =
        other.south <= north && other.north >= south && other.west <= east && other.east >= west

    /** Grows this box so that it also covers [other]; a null box changes nothing. */
    fun extend(other: BoundingBox?): BoundingBox {
        if (other != null) {
            set(max(north, other.north), max(east, other.east), min(south, other.south), min(west, other.west))
        }
        return this
    }

    fun expandTo(other: BoundingBox): BoundingBox = extend(other)

    /**
     * The centre is the mean of opposite edges, e.g. north 10, south 0, east 20, west 10 gives 5,
     * 15.
     */
    fun getCenter(): GeoPoint = GeoPoint((north + south) / 2.0, (east + west) / 2.0)

    fun center(): GeoPoint = getCenter()

    /**
     * With no argument a new GeoPoint is made; the other corner methods write into the given point
     * and return it, so a caller can reuse one object across draws.
     */
    @JvmOverloads
    fun getNorthWest(reuse: GeoPoint = GeoPoint()): GeoPoint = reuse.set(north, west)

    fun getSouthEast(reuse: GeoPoint): GeoPoint = reuse.set(south, east)

    fun toGeoPoint(): GeoPoint = getCenter()

    /** Orders the edges and clamps them to [-90, 90] and [-180, 180]. */
    fun normalize(): BoundingBox = set(
        max(north, south).coerceIn(-90.0, 90.0),
        max(east, west).coerceIn(-180.0, 180.0),
        min(north, south).coerceIn(-90.0, 90.0),
        min(east, west).coerceIn(-180.0, 180.0),
    )

    fun northWest(reuse: GeoPoint): GeoPoint = reuse.set(north, west)

    fun northEast(reuse: GeoPoint): GeoPoint = reuse.set(north, east)

    fun southWest(reuse: GeoPoint): GeoPoint = reuse.set(south, west)

    fun southEast(reuse: GeoPoint): GeoPoint = reuse.set(south, east)

    /** Text form "north,east,south,west", read back by [fromString]. */
    override fun toString(): String = "$north,$east,$south,$west"

    override fun equals(other: Any?): Boolean = other is BoundingBox &&
        north == other.north && east == other.east && south == other.south && west == other.west

    /**
     * Hashes the four edges in the same order that equals compares them, so equal boxes hash
     * alike.
     */
    override fun hashCode(): Int = listOf(north, east, south, west).hashCode()

    override fun describeContents(): Int = 0

    /**
     * The four doubles are written in constructor order, which createFromParcel relies on when it
     * passes the reads straight to the constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(north)
        dest.writeDouble(east)
        dest.writeDouble(south)
        dest.writeDouble(west)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BoundingBox> {
            // Kotlin evaluates arguments left to right, so the reads come back as north, east,
            // south, west.
            override fun createFromParcel(src: Parcel) =
                BoundingBox(src.readDouble(), src.readDouble(), src.readDouble(), src.readDouble())

            override fun newArray(size: Int) = arrayOfNulls<BoundingBox>(size)
        }

        /** The whole Web-Mercator world. */
        @JvmStatic
        fun world() = BoundingBox(85.0511, 180.0, -85.0511, -180.0)

        /**
         * default and createDefault each build a fresh world box, so a caller may change the
         * result without affecting later calls.
         */
        @JvmStatic
        fun default() = world()

        @JvmStatic
        fun createDefault() = world()

        /** The smallest box around [points]; an empty list gives an empty box at 0,0. */
        @JvmStatic
        fun fromPoints(points: List<GeoPoint3>): BoundingBox {
            if (points.isEmpty()) return BoundingBox()
            // The extremes start at the opposite limits so the first point replaces all four; e.g.
            // points at 10,20 and 30,-5 give north 30, south 10, east 20, west -5.
            var n = -90.0
            var e = -180.0
            var s = 90.0
            var w = 180.0
            for (p in points) {
                n = max(n, p.latitude)
                s = min(s, p.latitude)
                e = max(e, p.longitude)
                w = min(w, p.longitude)
            }
            return BoundingBox(n, e, s, w)
        }

        @JvmStatic
        fun fromTrackPoints(points: List<GeoPoint3>?): BoundingBox = fromPoints(points ?: emptyList())

        /** Parses "north,east,south,west"; null or malformed text gives null. */
        @JvmStatic
        fun fromString(text: String?): BoundingBox? {
            // The text is split on commas and each part trimmed before parsing; a null text
            // returns null here.
            val parts = text?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() } ?: return null
            // Exactly four numbers are needed; any other count returns null.
            return if (parts.size == 4) BoundingBox(parts[0], parts[1], parts[2], parts[3]) else null
        }
    }
}
