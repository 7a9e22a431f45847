/*
 * Wraps measured points into a named path or area shape, with each point copied and the label read
 * from string resources.
 */
package app.shape

import android.content.Context
import com.miberen.mapapp.R
import geo.GeoPoint
import model.Track
import shapes.ShapeFeature

/** Builds shapes from measured points; the points are copied. */
object ShapeBuilder {

    /**
     * Copying means later changes to the caller's points do not reach the shape.
     */
    fun buildPath(ctx: Context, points: List<GeoPoint>) =
        ShapeFeature(Track.RouteType.PATH, points.map { GeoPoint(it) }, ctx.getString(R.string.measure_path))

    fun buildArea(ctx: Context, points: List<GeoPoint>) =
        ShapeFeature(Track.RouteType.AREA, points.map { GeoPoint(it) }, ctx.getString(R.string.measure_area))
}
