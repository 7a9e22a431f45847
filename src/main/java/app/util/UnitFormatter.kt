/*
 * Keeps the chosen unit system and compass unit in two volatile fields, which start as metric and
 * degrees and change only through the setters; every formatter reads them at call time, picks a
 * unit and a number of decimals from the size of the value, and hands unit and text to fill.
 * Number text comes from shared DecimalFormat patterns used only through the synchronized fmt,
 * while headings and clock-style durations are built with String.format in Locale.ROOT. Many
 * public functions just forward to another one, so a change to the target changes them all.
 */
package app.util

import android.content.Context
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Turns metres, seconds, degrees and bytes into [Measurement]s in the unit system the user chose
 * (pref `cb_units_list`: 1 metric, 2 imperial, 3 nautical) and the compass unit (pref
 * `cb_units_compass_list`: 1 degrees, 2 NATO mils of 6400 to the circle, 3 mils of 6000).
 * Each `formatX(value, reuse)` fills and returns [reuse] when given, else a new Measurement.
 */
object UnitFormatter {

    const val METRIC = 1
    const val IMPERIAL = 2
    const val NAUTICAL = 3

    const val COMPASS_DEGREES = 1
    const val COMPASS_MILS_NATO = 2
    const val COMPASS_MILS_6000 = 3

    private const val M_PER_FOOT = 0.3048
    private const val M_PER_YARD = 0.9144
    private const val M_PER_MILE = 1609.344
    private const val M_PER_NAUTICAL_MILE = 1852.0
    private const val SQM_PER_ACRE = 4046.8564224
    private const val SQM_PER_SQFOOT = M_PER_FOOT * M_PER_FOOT
    private const val SQM_PER_SQMILE = M_PER_MILE * M_PER_MILE
    private const val MPS_TO_KMH = 3.6
    private const val MPS_TO_MPH = 3600.0 / M_PER_MILE
    private const val MPS_TO_KNOTS = 3600.0 / M_PER_NAUTICAL_MILE

    /**
     * Written by setUnitSystem and read by every formatter; volatile makes a new value visible to
     * reads on other threads without a lock.
     */
    @Volatile
    private var unitSystem = METRIC

    @Volatile
    private var compassUnit = COMPASS_DEGREES

    /**
     * DecimalFormat instances are not synchronized, so these shared patterns are only used through
     * fmt; they take the symbols of the default locale at the time the object is first used.
     */
    private val whole = DecimalFormat("0")
    private val oneDecimal = DecimalFormat("0.0")
    private val twoDecimals = DecimalFormat("0.00")
    private val threeDecimals = DecimalFormat("0.000")
    /**
     * Drops trailing zeros: 2.50 gives "2.5" and 3.0 gives "3".
     */
    private val upToTwoDecimals = DecimalFormat("0.##")
    /**
     * Positive values get a plus sign: 2.34 gives "+2.3", -2.34 gives "-2.3".
     */
    private val signedOneDecimal = DecimalFormat("+0.0;-0.0")

    /**
     * Sixteen names clockwise from north, 22.5 degrees apart; compassPoint indexes it.
     */
    private val compassPoints = arrayOf(
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    )

    /** A unit the user picked for the measuring tool, overriding the unit system. */
    class UnitSettings(val unit: Measurement.Unit)

    /** Values other than [IMPERIAL] and [NAUTICAL] select metric. */
    fun setUnitSystem(system: Int) {
        // The stored value is thus always one of the three constants, so the else branches of the
        // whens below stand for metric.
        unitSystem = if (system == IMPERIAL || system == NAUTICAL) system else METRIC
    }

    fun getUnitSystem(): Int = unitSystem

    fun setCompassUnit(unit: Int) {
        // Same clamping; the else branches of the angle formatters stand for degrees.
        compassUnit = if (unit == COMPASS_MILS_NATO || unit == COMPASS_MILS_6000) unit else COMPASS_DEGREES
    }

    /**
     * Returns one of the three COMPASS_ constants.
     */
    fun getCompassPointsSetting(): Int = compassUnit

    /**
     * Every formatter ends here: with reuse null a new Measurement is made, otherwise reuse is
     * given the new unit and text and returned through setUnitAndValue.
     */
    private fun fill(reuse: Measurement?, unit: Measurement.Unit, value: String): Measurement =
        (reuse ?: Measurement()).setUnitAndValue(unit, value)

    /**
     * Locks on UnitFormatter, so only one thread at a time uses any shared DecimalFormat.
     */
    @Synchronized
    private fun fmt(format: DecimalFormat, value: Double): String = format.format(value)

    // ---- lengths ----

    /** A distance for lists and sheets: metres below 1 km, else km (miles, nautical miles). */
    fun formatShortDistance(distance: Number, reuse: Measurement?): Measurement {
        val meters = distance.toDouble()
        return when (unitSystem) {
            // Imperial stays in feet below a tenth of a mile (160.9 m): 150 m gives "492" ft, 200
            // m gives 0.124 mi, shown as "0.12".
            IMPERIAL -> if (meters < 0.1 * M_PER_MILE) fill(reuse, Measurement.Unit.FOOT, fmt(whole, meters / M_PER_FOOT))
            else scaled(reuse, Measurement.Unit.MILE, meters / M_PER_MILE)
            // Nautical keeps metres below a tenth of a nautical mile, 185.2 m.
            NAUTICAL -> if (meters < 0.1 * M_PER_NAUTICAL_MILE) fill(reuse, Measurement.Unit.M, fmt(whole, meters))
            else scaled(reuse, Measurement.Unit.NAUTICAL_MILE, meters / M_PER_NAUTICAL_MILE)
            else -> if (meters < 1000.0) fill(reuse, Measurement.Unit.M, fmt(whole, meters))
            else scaled(reuse, Measurement.Unit.KM, meters / 1000.0)
        }
    }

    /** Two decimals below 10, one below 100, none above. */
    private fun scaled(reuse: Measurement?, unit: Measurement.Unit, value: Double): Measurement {
        // Decimals depend on the magnitude, so negative values format like positive ones.
        val a = abs(value)
        val text = when {
            // The threshold is checked before rounding: 1.234 gives "1.23", 12.34 gives "12.3",
            // 123.4 gives "123", and 9.996 gives "10.00".
            a < 10.0 -> fmt(twoDecimals, value)
            a < 100.0 -> fmt(oneDecimal, value)
            else -> fmt(whole, value)
        }
        return fill(reuse, unit, text)
    }

    /**
     * Forwards to formatShortDistance, as does distance below.
     */
    fun formatDistance(meters: Number, reuse: Measurement?): Measurement = formatShortDistance(meters, reuse)

    fun distance(meters: Number, reuse: Measurement?): Measurement = formatShortDistance(meters, reuse)

    /** [precise] keeps metres below 10 km and gives three decimals above. */
    fun formatDistanceValue(meters: Double, precise: Boolean, reuse: Measurement?): Measurement {
        // Without precise this is the list format; with it, formatPreciseDistance chooses the unit
        // from the unit system alone.
        if (!precise) return formatShortDistance(meters, reuse)
        return formatPreciseDistance(meters, null, reuse)
    }

    /**
     * For the measuring tool: in [settings]' unit when given, else metres below 10 km (feet below
     * a mile) and three decimals above.
     */
    fun formatPreciseDistance(meters: Double, settings: UnitSettings?, reuse: Measurement?): Measurement {
        val unit = settings?.unit ?: when (unitSystem) {
            // Imperial switches from feet to miles at one mile: 1500 m gives "4921" ft, 2000 m
            // gives "1.243" mi.
            IMPERIAL -> if (meters < M_PER_MILE) Measurement.Unit.FOOT else Measurement.Unit.MILE
            // Nautical switches at one nautical mile, 1852 m, unlike the 10 km of metric.
            NAUTICAL -> if (meters < M_PER_NAUTICAL_MILE) Measurement.Unit.M else Measurement.Unit.NAUTICAL_MILE
            else -> if (meters < 10000.0) Measurement.Unit.M else Measurement.Unit.KM
        }
        // A settings unit that lengthIn does not list leaves the value in metres.
        val value = lengthIn(unit, meters)
        val text = when (unit) {
            // Short units get one decimal below 100 (42.37 m gives "42.4") and none above; every
            // other unit gets three decimals (12345 m gives "12.345" km).
            Measurement.Unit.M, Measurement.Unit.FOOT, Measurement.Unit.YARD ->
                if (abs(value) < 100.0) fmt(oneDecimal, value) else fmt(whole, value)
            else -> fmt(threeDecimals, value)
        }
        return fill(reuse, unit, text)
    }

    /** Rounded to steps that read well in spoken and shown instructions (10 m, 50 m, 0.1 km). */
    fun formatDistanceRounded(meters: Double, settings: UnitSettings?, reuse: Measurement?): Measurement {
        // A chosen unit skips the rounding below and formats precisely in that unit.
        if (settings != null) return formatPreciseDistance(meters, settings, reuse)
        val (small, smallUnit, big, bigUnit) = when (unitSystem) {
            // Each Quad holds the small unit's and the big unit's size in metres together with the
            // units themselves.
            IMPERIAL -> Quad(M_PER_FOOT, Measurement.Unit.FOOT, M_PER_MILE, Measurement.Unit.MILE)
            NAUTICAL -> Quad(1.0, Measurement.Unit.M, M_PER_NAUTICAL_MILE, Measurement.Unit.NAUTICAL_MILE)
            else -> Quad(1.0, Measurement.Unit.M, 1000.0, Measurement.Unit.KM)
        }
        val inSmall = meters / small
        // Metric switches to km at 1 km; imperial and nautical switch at a fifth of the big unit,
        // 321.9 m and 370.4 m.
        val switchAt = if (bigUnit == Measurement.Unit.KM) big else 0.2 * big
        return when {
            meters >= switchAt -> {
                val v = meters / big
                // Below 10 the value is rounded to a tenth first: 1234 m gives 12.34 tenths,
                // rounded to 12, shown "1.2" km; 12.6 km shows "13".
                fill(reuse, bigUnit, if (v < 10.0) fmt(oneDecimal, (v * 10).roundToLong() / 10.0) else fmt(whole, v))
            }
            // From 100 small units up the step is 50: 437 m gives 8.74, rounded to 9, shown "450"
            // m, and imperial 300 m is 984 ft, shown "1000". Below 100 the step is 10, so 47 m
            // shows "50" and 4 m shows "0".
            inSmall >= 100.0 -> fill(reuse, smallUnit, fmt(whole, (inSmall / 50.0).roundToLong() * 50.0))
            else -> fill(reuse, smallUnit, fmt(whole, (inSmall / 10.0).roundToLong() * 10.0))
        }
    }

    /**
     * A private data class so the when result above can be split into four values.
     */
    private data class Quad(val small: Double, val smallUnit: Measurement.Unit, val big: Double, val bigUnit: Measurement.Unit)

    /**
     * Units not listed, including M, return the metres unchanged.
     */
    private fun lengthIn(unit: Measurement.Unit, meters: Double): Double = when (unit) {
        Measurement.Unit.KM -> meters / 1000.0
        Measurement.Unit.FOOT -> meters / M_PER_FOOT
        Measurement.Unit.YARD -> meters / M_PER_YARD
        Measurement.Unit.MILE -> meters / M_PER_MILE
        Measurement.Unit.NAUTICAL_MILE -> meters / M_PER_NAUTICAL_MILE
        else -> meters
    }

    /** Metres, or feet in the imperial system, whole numbers. */
    fun formatAltitude(meters: Number, reuse: Measurement?): Measurement =
        if (unitSystem == IMPERIAL) fill(reuse, Measurement.Unit.FOOT, fmt(whole, meters.toDouble() / M_PER_FOOT))
        else fill(reuse, Measurement.Unit.M, fmt(whole, meters.toDouble()))

    /**
     * Altitudes use feet only under imperial; nautical shows metres like metric.
     */
    fun altitude(meters: Number, reuse: Measurement?): Measurement = formatAltitude(meters, reuse)

    fun formatGpsAltitude(meters: Number, reuse: Measurement?): Measurement = formatAltitude(meters, reuse)

    fun formatElevation(meters: Number, reuse: Measurement?): Measurement = formatAltitude(meters, reuse)

    /** The accuracy radius as "±n". */
    fun formatAccuracy(meters: Float, reuse: Measurement?): Measurement {
        // Goes through formatAltitude, so it is in feet under imperial and rounded to whole units:
        // 4.6 m gives "5", then "±5".
        val m = formatAltitude(meters, reuse)
        m.value = "±" + m.value
        return m
    }

    // ---- areas ----

    /** In [settings]' unit when given, else m², ha, km² (ft², acres, sq mi). */
    fun formatArea(sqm: Double, settings: UnitSettings?, reuse: Measurement?): Measurement {
        // Nautical falls to the metric branch here.
        val unit = settings?.unit ?: when (unitSystem) {
            IMPERIAL -> when {
                // Below one acre square feet, below one square mile acres: 3000 m² gives "32292"
                // ft².
                sqm < SQM_PER_ACRE -> Measurement.Unit.AREA_SQUAREFOOT
                sqm < SQM_PER_SQMILE -> Measurement.Unit.AREA_ACRE
                else -> Measurement.Unit.AREA_SQUAREMILE
            }
            else -> when {
                // Metric: below 1 ha square metres, below 1 km² hectares.
                sqm < 10000.0 -> Measurement.Unit.AREA_QM
                sqm < 1000000.0 -> Measurement.Unit.AREA_HECTAR
                else -> Measurement.Unit.AREA_QKM
            }
        }
        // AREA_QM and any unlisted settings unit stay in square metres.
        val value = when (unit) {
            Measurement.Unit.AREA_QKM -> sqm / 1000000.0
            Measurement.Unit.AREA_HECTAR -> sqm / 10000.0
            Measurement.Unit.AREA_SQUAREFOOT -> sqm / SQM_PER_SQFOOT
            Measurement.Unit.AREA_ACRE -> sqm / SQM_PER_ACRE
            Measurement.Unit.AREA_SQUAREMILE -> sqm / SQM_PER_SQMILE
            else -> sqm
        }
        // Below 100, up to two decimals without trailing zeros: 0.5 ha gives "0.5"; 150 m² gives
        // "150".
        val text = if (abs(value) < 100.0) fmt(upToTwoDecimals, value) else fmt(whole, value)
        return fill(reuse, unit, text)
    }

    // ---- speeds ----

    /** The speed in km/h, mph or knots. */
    fun toSpeedValue(mps: Float): Float = (mps * speedFactor()).toFloat()

    /**
     * Factors per m/s: 10 m/s is 36 km/h, about 22.37 mph or 19.44 knots.
     */
    private fun speedFactor() = when (unitSystem) {
        IMPERIAL -> MPS_TO_MPH
        NAUTICAL -> MPS_TO_KNOTS
        else -> MPS_TO_KMH
    }

    /**
     * Must pick the same system as speedFactor so unit and number agree.
     */
    private fun speedUnit() = when (unitSystem) {
        IMPERIAL -> Measurement.Unit.MPH
        NAUTICAL -> Measurement.Unit.KNOTS
        else -> Measurement.Unit.KMH
    }

    /**
     * [precise] always shows one decimal, otherwise only below 10; [suppressNoise] shows speeds
     * under 0.3 m/s (GPS jitter while standing) as 0.
     */
    fun formatSpeed(mps: Float, precise: Boolean, suppressNoise: Boolean, reuse: Measurement?): Measurement {
        // The noise check uses raw m/s, so its cut-off is 1.08 km/h in any unit system.
        val speed = if (suppressNoise && abs(mps) < 0.3f) 0.0 else mps * speedFactor()
        // Without precise, 9.44 km/h gives "9.4" and 12.6 gives "13".
        val text = if (precise || abs(speed) < 10.0) fmt(oneDecimal, speed) else fmt(whole, speed)
        return fill(reuse, speedUnit(), text)
    }

    /**
     * Neither precise nor noise-suppressed.
     */
    fun formatSpeedValue(mps: Number, reuse: Measurement?): Measurement =
        formatSpeed(mps.toFloat(), false, false, reuse)

    // ---- angles ----

    /** A direction in the compass unit: whole degrees or mils, 0 to below a full circle. */
    fun formatAngle(degrees: Float, reuse: Measurement?): Measurement {
        // Kotlin's % keeps the sign of the dividend, so the extra +360 and second % map -30 to 330
        // and 390 to 30.
        val norm = ((degrees % 360f) + 360f) % 360f
        return when (compassUnit) {
            // Rounding can reach a full circle, so % 6400 turns it into 0: 359.99° is 6399.8 mils,
            // rounded 6400, shown "0"; the same holds for 6000 below and for degrees (359.6 shows
            // "0").
            COMPASS_MILS_NATO -> fill(reuse, Measurement.Unit.MILS_NATO_6400, fmt(whole, (norm * 6400.0 / 360.0).roundToLong() % 6400.0))
            COMPASS_MILS_6000 -> fill(reuse, Measurement.Unit.MILS_NAUTICAL, fmt(whole, (norm * 6000.0 / 360.0).roundToLong() % 6000.0))
            else -> fill(reuse, Measurement.Unit.DEGREES, fmt(whole, norm.toDouble().roundToLong() % 360.0))
        }
    }

    /**
     * formatBearing, bearing and formatDirection all forward to formatAngle.
     */
    fun formatBearing(degrees: Float, reuse: Measurement?): Measurement = formatAngle(degrees, reuse)

    fun bearing(degrees: Float, reuse: Measurement?): Measurement = formatAngle(degrees, reuse)

    fun formatDirection(degrees: Float, reuse: Measurement?): Measurement = formatAngle(degrees, reuse)

    /** Magnetic declination, signed (east positive), one decimal, in the compass unit. */
    fun formatDeclination(degrees: Float, reuse: Measurement?): Measurement = when (compassUnit) {
        // Declination is not normalised, so it keeps its sign: 2.5 gives "+44.4" NATO mils,
        // "+41.7" in the 6000 system and "+2.5" degrees; a negative value shows "-".
        COMPASS_MILS_NATO -> fill(reuse, Measurement.Unit.MILS_NATO_6400, fmt(signedOneDecimal, degrees * 6400.0 / 360.0))
        COMPASS_MILS_6000 -> fill(reuse, Measurement.Unit.MILS_NAUTICAL, fmt(signedOneDecimal, degrees * 6000.0 / 360.0))
        else -> fill(reuse, Measurement.Unit.DEGREES, fmt(signedOneDecimal, degrees.toDouble()))
    }

    /** E.g. 92.4 gives "092°". */
    fun formatHeadingDegrees(degrees: Float): String {
        // The % 360 after rounding turns 359.7 into "000" instead of "360".
        val d = (((degrees.toDouble() % 360.0) + 360.0) % 360.0).roundToLong() % 360
        // Locale.ROOT keeps the digits ASCII whatever the user's locale.
        return String.format(Locale.ROOT, "%03d°", d)
    }

    /**
     * Forwards to compassPoint; the compass unit plays no part.
     */
    fun formatHeadingCardinal(degrees: Float): String = compassPoint(degrees)

    /** One of the 16 points N, NNE, NE … NNW. */
    fun compassPoint(degrees: Float): String {
        val norm = ((degrees % 360f) + 360f) % 360f
        // Adding half a sector centres each name on its direction: 10° gives index 0 "N", 12°
        // gives 1 "NNE", 350° gives 16, wrapped by % 16 to "N".
        return compassPoints[((norm + 11.25f) / 22.5f).toInt() % 16]
    }

    // ---- times ----

    /** Milliseconds as m:ss below an hour, h:mm:ss below a day, else d:hh (days and hours). */
    fun formatDuration(millis: Long, reuse: Measurement?): Measurement {
        // Seconds are cut toward zero from the absolute value and the sign is put in front: -90000
        // ms gives "-1:30".
        val s = abs(millis) / 1000
        val sign = if (millis < 0) "-" else ""
        return when {
            // 754000 ms gives "12:34"; 3725 s gives "1:02:05"; 90000 s gives "1:01" as days and
            // hours, dropping the minutes.
            s < 3600 -> fill(reuse, Measurement.Unit.TIME_DURATION_MM_SS, String.format(Locale.ROOT, "%s%d:%02d", sign, s / 60, s % 60))
            s < 86400 -> fill(reuse, Measurement.Unit.TIME_DURATION_HH_MM_SS,
                String.format(Locale.ROOT, "%s%d:%02d:%02d", sign, s / 3600, (s / 60) % 60, s % 60))
            else -> fill(reuse, Measurement.Unit.TIME_DURATION_DD_HH, String.format(Locale.ROOT, "%s%d:%02d", sign, s / 86400, (s / 3600) % 24))
        }
    }

    /** Milliseconds as "1 h 05 min", "5 min 03 s" or "12 s". */
    fun formatDurationText(millis: Long): String {
        // Also cuts to whole seconds: 3725 s gives "1 h 02 min", 125 s gives "2 min 05 s", 90061 s
        // gives "1 d 1 h".
        val s = abs(millis) / 1000
        val sign = if (millis < 0) "-" else ""
        return when {
            s >= 86400 -> String.format(Locale.ROOT, "%s%d d %d h", sign, s / 86400, (s / 3600) % 24)
            s >= 3600 -> String.format(Locale.ROOT, "%s%d h %02d min", sign, s / 3600, (s / 60) % 60)
            s >= 60 -> String.format(Locale.ROOT, "%s%d min %02d s", sign, s / 60, s % 60)
            else -> "$sign$s s"
        }
    }

    /**
     * Same name as the Measurement formatDuration but text output: 90000 ms gives "1 min 30 s"
     * here and "1:30" there.
     */
    fun formatDuration(millis: Long): String = formatDurationText(millis)

    /** The clock time of [epochMillis] as HH:mm:ss. */
    fun formatTime(epochMillis: Long, reuse: Measurement?): Measurement =
        fill(reuse, Measurement.Unit.TIME_MOMENT_HH_MM_SS, SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(epochMillis)))

    // ---- data sizes ----

    private val byteUnits = arrayOf(
        Measurement.Unit.BYTES, Measurement.Unit.KILOBYTES, Measurement.Unit.MEGABYTES,
        Measurement.Unit.GIGABYTES, Measurement.Unit.TERABYTES, Measurement.Unit.PETABYTES
    )
    /**
     * Rates stop at GBPS and bytes at PETABYTES; larger amounts stay in the last unit with a
     * bigger number.
     */
    private val rateUnits = arrayOf(Measurement.Unit.BPS, Measurement.Unit.KBPS, Measurement.Unit.MBPS, Measurement.Unit.GBPS)

    /** Steps of 1024; one decimal from kilobytes on. */
    fun formatBytes(bytes: Long, reuse: Measurement?): Measurement = binaryScaled(bytes.toDouble(), byteUnits, reuse)

    /** Bytes per second. */
    fun formatBitrate(bytesPerSecond: Double, reuse: Measurement?): Measurement = binaryScaled(bytesPerSecond, rateUnits, reuse)

    private fun binaryScaled(amount: Double, units: Array<Measurement.Unit>, reuse: Measurement?): Measurement {
        var v = amount
        var i = 0
        // Divides by 1024 while a larger unit is left: 1572864 bytes goes to 1536 KB, then 1.5 MB,
        // shown "1.5".
        while (abs(v) >= 1024.0 && i < units.size - 1) {
            v /= 1024.0
            i++
        }
        // Plain bytes are whole: 1023 gives "1023".
        return fill(reuse, units[i], if (i == 0) fmt(whole, v) else fmt(oneDecimal, v))
    }

    /** E.g. "1.5 MB". */
    fun formatByteSize(ctx: Context, bytes: Long): String = formatBytes(bytes, null).formatWithUnit(ctx)

    /**
     * Forwards to formatByteSize.
     */
    fun formatFileSize(ctx: Context, bytes: Long): String = formatByteSize(ctx, bytes)
}
