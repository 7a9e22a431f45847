/*
 * Pairs a value string with a unit and turns it into localized display text. describe() chooses
 * the unit label: empty for no unit, the custom label for CUSTOM, otherwise the companion's
 * labelFor(). formatWithUnit() joins the value and that label, and the other format methods
 * delegate to it. The companion maps a unit-system code to the length or area units to offer, and
 * maps each unit and style to a label. Unit and value can change through setUnitAndValue().
 * Equality and hashing use the custom label and unit, and they use the value only when both custom
 * labels are set.
 */
package app.util

import android.content.Context
import res.AppStrings

/**
 * customLabel is only read when unit is CUSTOM.
 */
class Measurement(private var unit: Unit?, private val customLabel: String?, var value: String?) {

    /**
     * labelFor uses the long resource only for LONG. NORMAL and SHORT differ only for
     * MILS_NATO_6400 and in formatWithUnit's spacing.
     */
    enum class LabelStyle {
        NORMAL,
        SHORT,
        LONG,
    }

    enum class Unit {
        M,
        KM,
        KMH, // km/h
        DEGREES,
        MILS_NATO_6400,
        MILS_NAUTICAL,
        ACCELERATIONS,
        FOOT,
        MILE,
        YARD,
        MPH, // miles per hour
        KNOTS,
        NAUTICAL_MILE,
        AREA_QM, // square meters
        AREA_QKM, // square kilometer
        AREA_HECTAR, // hectar
        AREA_SQUAREFOOT, // square foot
        AREA_ACRE, // acre
        AREA_SQUAREMILE, // square mile
        TIME_DURATION_DD_HH,
        TIME_DURATION_HH_MM_SS,
        TIME_DURATION_HH_MM,
        TIME_DURATION_MM_SS,
        TIME_MOMENT_HH_MM_SS,
        TIME_MOMENT_HH_MM,
        BYTES,
        KILOBYTES,
        MEGABYTES,
        GIGABYTES,
        TERABYTES,
        PETABYTES,
        BPS,
        KBPS,
        MBPS,
        GBPS,
        CUSTOM,
        ;
    }

    /**
     * Builds a measurement without a custom label, so CUSTOM units describe as "".
     */
    constructor(unit: Unit? = null, value: String? = null) : this(unit, null, value)

    fun getUnit() = unit

    /**
     * A null unit gives "", and so does CUSTOM without a custom label.
     */
    fun describe(ctx: Context, style: LabelStyle = LabelStyle.NORMAL): String {
        if (unit == null) return ""
        return if (unit == Unit.CUSTOM) {
            customLabel ?: ""
        } else {
            // unit is a mutable property, so it cannot be smart-cast after the null check and
            // needs !!.
            UnitLabels.labelFor(ctx, unit!!, style)
        }
    }

    /**
     * SHORT leaves out the space: value "92" with DEGREES gives "92°" here, and "92 °" with any
     * other style.
     */
    fun formatWithUnit(ctx: Context, style: LabelStyle = LabelStyle.NORMAL): String = if (style == LabelStyle.SHORT) {
        "$value${describe(ctx, style)}"
    } else "$value ${describe(ctx, style)}"

    /**
     * format, formatWithLabel, formatWithStyle and toDisplayString all give the same result as
     * formatWithUnit.
     */
    fun format(ctx: Context, style: LabelStyle = LabelStyle.NORMAL): String = formatWithUnit(ctx, style)

    fun formatWithLabel(ctx: Context, style: LabelStyle = LabelStyle.NORMAL): String = formatWithUnit(ctx, style)

    fun formatWithStyle(ctx: Context, style: LabelStyle = LabelStyle.NORMAL): String = formatWithUnit(ctx, style)

    fun toDisplayString(ctx: Context): String = formatWithUnit(ctx)

    /** Value and short label joined, e.g. 92°. */
    fun toFormattedString(ctx: Context): String = formatWithUnit(ctx, LabelStyle.SHORT)

    fun getUnitString(ctx: Context): String = describe(ctx)

    /**
     * Changes this instance in place and returns it, so calls can be chained.
     */
    fun setUnitAndValue(unit: Unit, value: String): Measurement {
        this.unit = unit
        this.value = value
        return this
    }

    /**
     * When both custom labels are null, only units are compared, so 5 m equals 7 m. When both are
     * set, the unit, value and label must all match. When only one is set, the objects are
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Measurement) return false
        return when {
            other.customLabel != null && customLabel == null -> false
            other.customLabel == null && customLabel != null -> false
            other.customLabel == null && customLabel == null -> other.unit == unit
            else -> other.unit == unit && other.value == value && other.customLabel == customLabel
        }
    }

    /**
     * Leaves out value, so objects that are equal without comparing value still get the same hash.
     */
    override fun hashCode(): Int = 31 * (unit?.hashCode() ?: 0) + (customLabel?.hashCode() ?: 0)

    /**
     * Gives only the value, without any unit label.
     */
    override fun toString() = value ?: ""

    companion object UnitLabels {

        /**
         * Code 2 selects mile, foot and yard, and code 3 selects nautical miles. Any other code,
         * including unknown ones, falls back to metres and kilometres.
         */
        fun lengthUnits(imperialDistanceUnits: Int): List<Unit>  {
            return when(imperialDistanceUnits) {
                2 -> listOf(Unit.MILE, Unit.FOOT, Unit.YARD)
                3 -> listOf(Unit.NAUTICAL_MILE)
                else -> listOf(Unit.M, Unit.KM)
            }
        }

        /**
         * Only code 2 gives imperial areas. Code 3 and all others get metric areas.
         */
        fun areaUnits(imperialDistanceUnits: Int): List<Unit>  {
            return when(imperialDistanceUnits) {
                2 -> listOf(Unit.AREA_SQUAREMILE, Unit.AREA_SQUAREFOOT, Unit.AREA_ACRE)
                else -> listOf(Unit.AREA_QM, Unit.AREA_QKM, Unit.AREA_HECTAR)
            }
        }

        /**
         * CUSTOM and the other unlisted units reach the else branch and get "". The time-moment
         * units reuse the duration labels with the same fields.
         */
        fun labelFor(ctx: Context, unit: Unit, style: LabelStyle): String = when (unit) {
            Unit.M -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.longMeter else AppStrings.shortMeter)
            Unit.KM -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.longKm else AppStrings.shortKm)
            Unit.KMH -> ctx.getString(AppStrings.kmh)
            Unit.DEGREES -> "°"
            Unit.MILS_NATO_6400 -> when(style) {
                LabelStyle.NORMAL -> "mil (NATO/6400)"
                else -> "mil"
            }
            Unit.MILS_NAUTICAL -> "mil (naut.)"
            Unit.ACCELERATIONS -> "m/s\u00B2"
            Unit.FOOT -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.ft else AppStrings.shortFeet)
            Unit.YARD -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.longYard else AppStrings.shortYard)
            Unit.MILE -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.mile else AppStrings.shortMiles)
            Unit.MPH -> ctx.getString(AppStrings.shortMph)
            Unit.KNOTS -> ctx.getString(AppStrings.knots_lc)
            Unit.NAUTICAL_MILE -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.naut_mile else AppStrings.shortNaut)
            Unit.AREA_QM -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.longSqm else AppStrings.shortSqMeter)
            Unit.AREA_QKM -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.longSqKm else AppStrings.shortSqKm)
            Unit.AREA_HECTAR -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.hectars else AppStrings.short_ha)
            Unit.AREA_SQUAREFOOT -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.longSqFeet else AppStrings.shortSqFeet)
            Unit.AREA_ACRE -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.acres else AppStrings.shortAcres)
            Unit.AREA_SQUAREMILE -> ctx.getString(if (style == LabelStyle.LONG) AppStrings.longMiles else AppStrings.shortSpacedMiles)
            Unit.TIME_DURATION_DD_HH -> ctx.getString(AppStrings.shortDayHrs)
            Unit.TIME_DURATION_HH_MM_SS -> ctx.getString(AppStrings.shortHrsMinSec)
            Unit.TIME_DURATION_HH_MM -> ctx.getString(AppStrings.shortHrsMin)
            Unit.TIME_MOMENT_HH_MM_SS -> ctx.getString(AppStrings.shortHrsMinSec)
            Unit.TIME_DURATION_MM_SS -> ctx.getString(AppStrings.shortMinSec)
            Unit.TIME_MOMENT_HH_MM -> ctx.getString(AppStrings.shortHrsMin)
            Unit.BYTES -> ctx.getString(AppStrings.bytes)
            Unit.KILOBYTES -> ctx.getString(AppStrings.kilobytes)
            Unit.MEGABYTES -> ctx.getString(AppStrings.megabytes)
            Unit.GIGABYTES -> ctx.getString(AppStrings.gigabytes)
            Unit.TERABYTES -> ctx.getString(AppStrings.terabytes)
            Unit.PETABYTES -> ctx.getString(AppStrings.petabytes)
            Unit.BPS -> ctx.getString(AppStrings.bytesPerSec)
            Unit.KBPS -> ctx.getString(AppStrings.kilobytesPerSec)
            Unit.MBPS -> ctx.getString(AppStrings.megabytesPerSec)
            Unit.GBPS -> ctx.getString(AppStrings.gigabytesPerSec)
            else -> {
                ""
            }
        }

        /**
         * Shows the short form in parentheses only when it differs from the long form. For
         * MILS_NATO_6400, both styles give "mil", so the result is just "mil".
         */
        fun fullLabel(ctx: Context, unit: Unit): String {
            val longLabel = labelFor(ctx, unit, LabelStyle.LONG)
            val shortLabel = labelFor(ctx, unit, LabelStyle.SHORT)
            return if (longLabel != shortLabel) "$longLabel ($shortLabel)" else longLabel
        }
    }
}
