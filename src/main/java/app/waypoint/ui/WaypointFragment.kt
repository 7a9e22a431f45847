/*
 * Lists the point in each coordinate format from the two preference arrays, pairing each format
 * value with its display name by index.
 */
package app.waypoint.ui

import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import geo.GeoPoint

/** Shows a point (argument "gpoint") in each coordinate format the app offers. */
class WaypointFragment : InfoFragment() {

    @Suppress("DEPRECATION")
    override fun rows(): List<Pair<String, String>> {
        val ctx = requireContext()
        val gp = arguments?.getParcelable<GeoPoint>("gpoint") ?: return emptyList()
        val names = ctx.resources.getStringArray(R.array.pref_coord_format_entries)
        val formats = ctx.resources.getStringArray(R.array.pref_coord_format_values)
        // If the names array is shorter, the format value itself is the label. Each formatter is
        // made for WGS84 coordinates, epsg:4326.
        return formats.mapIndexed { i, f ->
            names.getOrElse(i) { f } to CoordFormatFactory.createFormatter(ctx, f, "epsg:4326").formatPoint(gp)
        }
    }
}
