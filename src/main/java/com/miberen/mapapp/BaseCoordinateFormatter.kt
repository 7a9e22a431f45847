package com.miberen.mapapp

import android.content.Context
import android.location.Location
import geo.BoundingBox
import geo.GeoPoint3

/**
 * A [CoordinateFormatter] built on one conversion, [format] of a WGS84 latitude/longitude; the
 * "with type" variants add the name of the format, e.g. "2700000 6000000 (NZTM2000)".
 */
abstract class BaseCoordinateFormatter : CoordinateFormatter {

    /** The name of the format or reference system shown beside coordinates. */
    abstract fun displayName(ctx: Context): String

    abstract fun format(lat: Double, lon: Double, separator: String): String

    override fun getCoordinateFormat(ctx: Context): String = displayName(ctx)

    override fun formatPoint(point: GeoPoint3, separator: String): String =
        format(point.latitude, point.longitude, separator)

    override fun formatLatLon(lat: Double, lon: Double, separator: String): String = format(lat, lon, separator)

    /** North-west corner, then south-east corner. */
    override fun formatBoundingBox(bb: BoundingBox, separator: String): String =
        format(bb.north, bb.west, separator) + " / " + format(bb.south, bb.east, separator)

    override fun formatLocation(ctx: Context, loc: Location, separator: String): String =
        format(loc.latitude, loc.longitude, separator)

    override fun formatLocationSimple(loc: Location, separator: String): String =
        format(loc.latitude, loc.longitude, separator)

    override fun formatPointWithType(ctx: Context, tp: GeoPoint3, separator: String): String =
        formatLatLonWithType(ctx, tp.latitude, tp.longitude, separator)

    override fun formatLatLonWithType(ctx: Context, lat: Double, lon: Double, separator: String): String =
        format(lat, lon, separator) + " (" + displayName(ctx) + ")"
}
