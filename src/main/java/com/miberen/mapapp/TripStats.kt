package com.miberen.mapapp

import android.hardware.GeomagneticField
import android.location.Location
import geo.GeoPoint
import model.Altitude

/**
 * The trip values the tracking service derives from its fixes for the trip master: speeds, distances,
 * elevation gain, elapsed time and, while guiding, what lies ahead. Three groups can be reset apart
 * ([RESET_ELEVATION], [RESET_AVERAGE], [RESET_DISTANCE]).
 */
class TripStats {

    var speed = 0f
        private set
    var heading = 0f
        private set
    var altitude = 0f
        private set
    var declination = 0f
        private set

    /** Metres since the last distance reset. */
    var odometer = 0.0
        private set

    /** Metres of the current track recording. */
    var recordedDistance = 0f
        private set

    /** Metres climbed since the last elevation reset. */
    var elevationGain = 0f
        private set

    private var movingDistance = 0.0
    private var movingMillis = 0L
    private var averageStart = -1L
    private var last: Location? = null
    /** Whether [last] was recorded: only a leg between two recorded fixes adds to [recordedDistance]. */
    private var lastRecorded = false
    private var lastAltitude: Double? = null

    /** Average speed while moving since the last reset, m/s. */
    val averageSpeed: Float
        get() = if (movingMillis > 0) (movingDistance * 1000.0 / movingMillis).toFloat() else 0f

    /** Milliseconds since the last average reset, or -1 before the first fix. */
    fun elapsedTime(now: Long = System.currentTimeMillis()): Long = if (averageStart < 0) -1L else now - averageStart

    fun onFix(loc: Location, recording: Boolean) {
        val prev = last
        if (averageStart < 0) averageStart = loc.time
        if (prev != null) {
            val step = prev.distanceTo(loc)
            val dt = loc.time - prev.time
            // Steps within the fix accuracy are jitter, not travel.
            if (step > maxOf(loc.accuracy, MIN_STEP_M)) {
                odometer += step
                if (recording && lastRecorded) recordedDistance += step
                if (dt in MIN_DT_MS..MAX_GAP_MS) {
                    movingDistance += step
                    movingMillis += dt
                }
                last = loc
                lastRecorded = recording
            } else if (recording && !lastRecorded) {
                // The first fix after a resume starts the next recorded leg, however near.
                last = loc
                lastRecorded = true
            }
        } else {
            last = loc
            lastRecorded = recording
        }
        speed = if (loc.hasSpeed()) loc.speed else if (prev != null && loc.time - prev.time >= MIN_DT_MS) {
            prev.distanceTo(loc) * 1000f / (loc.time - prev.time)
        } else 0f
        if (loc.hasBearing()) heading = loc.bearing
        if (loc.hasAltitude()) {
            altitude = loc.altitude.toFloat()
            val before = lastAltitude
            if (before == null || loc.altitude - before > MIN_CLIMB_M || before - loc.altitude > MIN_CLIMB_M) {
                if (before != null && loc.altitude > before) elevationGain += (loc.altitude - before).toFloat()
                lastAltitude = loc.altitude
            }
        }
        declination = GeomagneticField(
            loc.latitude.toFloat(), loc.longitude.toFloat(), loc.altitude.toFloat(), loc.time
        ).declination
    }

    fun altitudeInfo(loc: Location?): Altitude? =
        loc?.takeIf { it.hasAltitude() }?.let { Altitude(it.altitude) }

    /** The recording's distance starts at its first fix, not at the last fix before it. */
    fun onRecordingStarted() {
        recordedDistance = 0f
        last = null
    }

    /** A pause ends the recorded leg: the recording goes on from the first fix after it. */
    fun onRecordingPaused() {
        lastRecorded = false
    }

    /** Resets the groups whose bits are set in [what]. */
    fun reset(what: Int) {
        if (what and RESET_ELEVATION != 0) {
            elevationGain = 0f
            lastAltitude = null
        }
        if (what and RESET_AVERAGE != 0) {
            movingDistance = 0.0
            movingMillis = 0L
            averageStart = last?.time ?: -1L
        }
        if (what and RESET_DISTANCE != 0) odometer = 0.0
    }

    /** Metres along [points] from the current position through the points from [index] on. */
    fun remainingDistance(from: Location?, points: List<GeoPoint>, index: Int): Double {
        if (index >= points.size) return 0.0
        val out = FloatArray(1)
        var sum = 0.0
        from?.let {
            Location.distanceBetween(it.latitude, it.longitude, points[index].latitude, points[index].longitude, out)
            sum += out[0]
        }
        for (i in index + 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, out)
            sum += out[0]
        }
        return sum
    }

    /** Metres still to climb along [points] from [index] on, from the points' altitudes. */
    fun remainingAscent(points: List<GeoPoint>, index: Int): Double {
        var sum = 0.0
        for (i in maxOf(index, 1) until points.size) {
            val d = points[i].alt - points[i - 1].alt
            if (d > 0) sum += d
        }
        return sum
    }

    /** Remaining time and arrival from the average speed; invalid while standing or without a target. */
    fun deltaInfo(remaining: Double): TrackSettings = TrackSettings().apply {
        val avg = averageSpeed
        speedMode = TrackSettings.SpeedMode.SpeedAvg
        accuracy = when {
            last == null -> TrackSettings.AccuracyLevel.INACCURATE
            last!!.accuracy <= 10f -> TrackSettings.AccuracyLevel.NORMAL
            else -> TrackSettings.AccuracyLevel.LOW
        }
        valid = avg > 0.1f && remaining > 0.0
        deltaDistance = remaining.toLong()
        deltaTime = if (valid) (remaining / avg * 1000.0).toLong() else -1L
    }

    companion object {
        const val RESET_ELEVATION = 1
        const val RESET_AVERAGE = 2
        const val RESET_DISTANCE = 4

        private const val MIN_STEP_M = 3f
        private const val MIN_CLIMB_M = 3.0
        private const val MIN_DT_MS = 500L
        private const val MAX_GAP_MS = 30_000L
    }
}
