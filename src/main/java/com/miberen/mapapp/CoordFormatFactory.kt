/*
 * Builds a coordinate formatter from the user's preferences and turns latitude/longitude pairs
 * into display text: decimal degrees, degrees-minutes, degrees-minutes-seconds, a projected
 * reference system, UTM, MGRS or NZTM. Preference strings go from SharedPreferences through
 * formatterFromPrefs into createFormatter, which picks one formatter class. The degree and
 * projected formatters share AbstractCoordFormatter. It normalizes each input and, for reference
 * systems other than 4326 or -1, reprojects it into a reused two-element buffer before the
 * subclass reads latitude and longitude. Formatter instances hold mutable buffers, so the values
 * read after a conversion come from the most recent format call on that instance.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.util.Angle
import app.util.ExceptionMessages
import app.util.MgrsConverter
import app.util.RouteMetrics
import app.util.UtmProjection
import com.miberen.mapapp.CoordinateProjection as Projection
import geo.BoundingBox
import res.AppStrings
import java.text.DecimalFormat
import kotlin.math.abs

object CoordFormatFactory {
    fun getFormatter(ctx: Context): CoordinateFormatter = formatterFromDefaults(ctx)

    fun formatterFromDefaults(ctx: Context): CoordinateFormatter {
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        return formatterFromPrefs(ctx, settings)
    }

    fun formatterFromPrefs(ctx: Context, prefs: SharedPreferences): CoordinateFormatter {
        // Missing or null preference values fall back to latitude/longitude in EPSG:4326, so a
        // formatter is always produced.
        val formatPref = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val refSysPref = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return createFormatter(ctx, formatPref, refSysPref)
    }

    fun createFormatter(ctx: Context, prefValFormat: String, prefRefSystem: String): CoordinateFormatter {
        // UTM, MGRS and NZTM ignore the reference-system preference. Every other format value goes
        // through the support check below.
        return when (prefValFormat) {
            "pref_def_coords_utm" -> UtmFormatter()
            "pref_def_coords_mgrs" -> MgrsFormatter()
            "pref_def_coords_nztm" -> NzTmFormatter(ctx)
            else -> {
                // An unsupported code overrides the chosen degree format. For example,
                // "pref_def_coords_latlon.dm" with an unsupported reference system yields
                // projected numbers, not degrees-minutes.
                return if (!Projection.getInstance().isSupported(MapAppUtils.codeFromEpsg(prefRefSystem))) {
                    ProjectedCoordFormatter(ctx, prefRefSystem)
                } else {
                    when (prefValFormat) {
                        "pref_def_coords_latlon" -> DecimalDegreesFormatter(ctx, prefRefSystem)
                        "pref_def_coords_latlon.dm" -> DegMinFormatter(ctx, prefRefSystem)
                        "pref_def_coords_latlon.dms" -> DegMinSecFormatter(ctx, prefRefSystem)
                        else -> {
                            // A supported reference system with an unrecognized format value also
                            // ends up in the projected formatter.
                            ProjectedCoordFormatter(ctx, prefRefSystem)
                        }
                    }
                }
            }
        }
    }

    /**
     * Subclasses must call convertToLatLon before reading latitude and longitude. Those getters
     * only reflect the most recent conversion and read 0.0 before the first one.
     */
    abstract class AbstractCoordFormatter : BaseCoordinateFormatter {

        val appContext: Context
        private var lat: Double
        private var lon: Double
        val projection: Projection?
        private val projected: Boolean
        /**
         * Output buffer for projectTo, reused on every call. Index 0 is copied into lon and index
         * 1 into lat.
         */
        private val projectedCoords = DoubleArray(2)
        var name: String
        val srid: Int

        protected constructor(ctx: Context, prefRefSystem: String) : this(ctx, MapAppUtils.codeFromEpsg(prefRefSystem))

        constructor(ctx: Context, srid: Int) : super() {
            appContext = ctx.applicationContext
            this.srid = srid
            lat = 0.0
            lon = 0.0
            // Only codes other than -1 and 4326 fetch a projection and build a composite name.
            // Both of those two codes get the fixed name "WGS84".
            projected = srid != -1 && srid != 4326
            projection =
                if (projected) MapAppSpecificsProvider.getInstance(ctx).getCoordinateProjection(ctx)
                else null
            // Parts are joined as short name, "/" plus datum, then area in parentheses. For
            // example, short "A", datum "B" and area "C" give "A/B (C)". An area alone gives just
            // "C", and all-null parts give an empty name.
            name = if (projected) {
                val sb = StringBuilder()
                projection?.let { proj: Projection ->

                    proj.shortName(srid)?.let { shortName -> sb.append(shortName) }

                    proj.datumName(srid)?.let { areaName ->
                        if (sb.isNotEmpty()) sb.append("/")
                        sb.append(areaName)
                    }

                    proj.areaName(srid)?.let { areaName ->
                        var parenthesized = false
                        if (sb.isNotEmpty()) {
                            sb.append(" (")
                            parenthesized = true
                        }
                        sb.append(areaName)
                        if (parenthesized) sb.append(")")
                    }
                }
                sb.toString()
            } else {
                "WGS84"
            }
        }

        override fun displayName(ctx: Context): String {
            return name
        }

        /**
         * Normalization runs first. When projected, projectTo receives lon before lat, and its
         * results replace both fields, so latitude and longitude then hold projected values rather
         * than degrees.
         */
        protected fun convertToLatLon(latIn: Double, lonIn: Double) {
            lat = RouteMetrics.normalizeLatitude(latIn)
            lon = RouteMetrics.normalizeLongitude(lonIn)

            if (projected) {
                projection!!.projectTo(srid, lon, lat, projectedCoords)
                lon = projectedCoords[0]
                lat = projectedCoords[1]
            }
        }

        protected val latitude: Double
            get() = lat

        protected val longitude: Double
            get() = lon
    }

    class DecimalDegreesFormatter : AbstractCoordFormatter {

        companion object {
            const val PRECISION = 8
        }

        /**
         * Shows four to six fraction digits. For example, 12.5 gives "12.5000" and 12.3456789
         * gives "12.345679".
         */
        private val decimalFormat = DecimalFormat("##0.0000##")

        constructor(ctx: Context, prefRefSystem: String) : super(ctx, prefRefSystem)

        private fun formatPair(ctx: Context, lat: Double, lon: Double, separator: String): String {
            return formatLatitude(lat) + separator + formatLongitude(lon)
        }

        private fun formatLatitude(value: Double): String {
            // Zero latitude counts as north: 0.0 gives "0.0000° N", and -33.5 gives "33.5000° S".
            return "${decimalFormat.format(abs(value))}°" + " " + if (value >= 0) "N" else "S"
        }

        private fun formatLongitude(value: Double): String {
            // Only values above zero get E, so a longitude of exactly 0.0 is labeled "0.0000° W".
            return "${decimalFormat.format(abs(value))}°" + " " + if (value > 0) "E" else "W"
        }

        override fun format(lat: Double, lon: Double, separator: String): String {
            // Conversion must come first so that latitude and longitude hold normalized, possibly
            // projected values when formatPair reads them.
            convertToLatLon(lat, lon)
            return formatPair(appContext, latitude, longitude, separator)
        }
    }

    class DegMinFormatter : AbstractCoordFormatter {
        /**
         * One Angle is reused for both axes. Each setDecimalDegrees overwrites the previous value,
         * so the latitude text is captured before the longitude is set.
         */
        private val coord = Angle(0.0)

        constructor(ctx: Context, prefRefSystem: String) : super(ctx, prefRefSystem)

        private fun formatDegMin(lat: Double, lon: Double, separator: String): String {
            coord.setDecimalDegrees(lat)
            val latStr = coord.formatLatitude(Angle.AngleFormat.DEGMIN)

            coord.setDecimalDegrees(lon)
            val lonStr = coord.formatLongitude(Angle.AngleFormat.DEGMIN)

            return latStr + separator + lonStr
        }

        override fun format(lat: Double, lon: Double, separator: String): String {
            convertToLatLon(lat, lon)
            return formatDegMin(latitude, longitude, separator)
        }
    }

    class DegMinSecFormatter : AbstractCoordFormatter {
        /**
         * Shared Angle instance, reused the same way as in DegMinFormatter: the latitude string is
         * taken before the longitude is loaded.
         */
        private val coord = Angle(0.0)

        constructor(ctx: Context, prefRefSystem: String) : super(ctx, prefRefSystem)

        private fun formatDegMinSec(lat: Double, lon: Double, separator: String): String {
            coord.setDecimalDegrees(lat)
            val latStr = coord.formatLatitude(Angle.AngleFormat.DEGMINSEC_STEADY_LENGTH)

            coord.setDecimalDegrees(lon)
            val lonStr = coord.formatLongitude(Angle.AngleFormat.DEGMINSEC_STEADY_LENGTH)

            return latStr + separator + lonStr
        }

        override fun format(lat: Double, lon: Double, separator: String): String {
            convertToLatLon(lat, lon)
            return formatDegMinSec(latitude, longitude, separator)
        }
    }

    class ProjectedCoordFormatter : AbstractCoordFormatter {

        /**
         * At most two decimals and no grouping. For example, 1748735.456 gives "1748735.46", and
         * 5.0 gives "5".
         */
        private val decimalFormat = DecimalFormat("##0.##")

        constructor(ctx: Context, prefRefSystem: String) : this(ctx, MapAppUtils.codeFromEpsg(prefRefSystem))

        constructor(ctx: Context, srid: Int) : super(ctx, srid) {
            // Replaces the name built by the superclass. The fallback string is used when no
            // projection exists (codes -1 and 4326) or localizedName returns null.
            name = projection?.localizedName(ctx, srid) ?: ctx.getString(AppStrings.ref_system_fallback)
        }

        override fun displayName(ctx: Context): String {
            return name
        }

        override fun format(lat: Double, lon: Double, separator: String): String {
            return try {
                convertToLatLon(lat, lon)
                // Prints the longitude slot first and then the latitude slot, the reverse of the
                // degree formatters' order.
                decimalFormat.format(longitude) + separator + decimalFormat.format(latitude)
            } catch (ex: Exception) {
                // Any exception from normalization, projection or formatting is returned as text
                // instead of propagating to the caller.
                ExceptionMessages.describe(ex)
            }
        }
    }

    /**
     * Keeps its own projection instead of using the base class and always projects to code 2193,
     * whatever reference preference is set.
     */
    private class NzTmFormatter(ctx: Context) : BaseCoordinateFormatter() {
        private val projection = MapAppSpecificsProvider.getInstance(ctx).getCoordinateProjection(ctx)
        private val decimalFormat = DecimalFormat("##0.##")
        private val buffer = DoubleArray(2)

        companion object {
            private val NZ_MAIN_BOUNDS = BoundingBox(-8.0, 180.0, -53.0, 165.0)
            private val NZ_CHATHAM_BOUNDS = BoundingBox(-8.0, -156.0, -53.0, -180.0)
        }

        private fun inBounds(lat: Double, lon: Double): Boolean {
            // A point is accepted if either of the two boxes contains it. Otherwise, format
            // returns the fixed out-of-bounds text without projecting.
            return NZ_MAIN_BOUNDS.contains(lat, lon) || NZ_CHATHAM_BOUNDS.contains(lat, lon)
        }

        override fun displayName(ctx: Context): String = "NZTM2000"

        override fun format(lat: Double, lon: Double, separator: String): String {
            return if (inBounds(lat, lon)) {
                // The projection writes into buffer, which is reused across calls. buffer[0] is
                // printed before buffer[1], with at most two decimals each.
                projection.projectTo(2193, lon, lat, buffer, false, true)
                decimalFormat.format(buffer[0]) + separator + decimalFormat.format(buffer[1])
            } else {
                "NZTM: Out of bounds"
            }
        }
    }

    class UtmFormatter : BaseCoordinateFormatter() {
        private val converter = UtmProjection()

        override fun displayName(ctx: Context): String = "UTM"

        /**
         * The separator is not used, and the converter's string is returned as is.
         * IllegalArgumentException maps to the out-of-bounds text, and any other exception is
         * described.
         */
        override fun format(lat: Double, lon: Double, separator: String): String {
            return try {
                converter.convert(lat, lon)
            } catch (iae: IllegalArgumentException) {
                "UTM: Out of bounds"
            } catch (ex: Exception) {
                ExceptionMessages.describe(ex)
            }
        }
    }

    class MgrsFormatter : BaseCoordinateFormatter() {
        private val converter = MgrsConverter()

        override fun displayName(ctx: Context): String = "MGRS"

        /**
         * The separator is not used. IllegalArgumentException becomes "MGRS: Out of range", and
         * other exceptions are turned into their description text.
         */
        override fun format(lat: Double, lon: Double, separator: String): String {
            return try {
                converter.convert(lat, lon)
            } catch (ex: IllegalArgumentException) {
                "MGRS: Out of range"
            } catch (ex: Exception) {
                ExceptionMessages.describe(ex)
            }
        }
    }
}
