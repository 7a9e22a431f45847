/*
 * Holds track timing settings that can be copied and passed through an Android Parcel. Fields are
 * written and read back in one fixed order, and the enums are stored as ordinals. Reordering
 * either the fields or the enum constants therefore changes what a parcel decodes to. deltaTime
 * and deltaDistance start at -1, and valid starts false.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

class TrackSettings() : Parcelable {
    var valid = false
    var accuracy: AccuracyLevel = AccuracyLevel.INACCURATE
    var speedMode: SpeedMode = SpeedMode.SpeedAvg
    var deltaTime = -1L
    var deltaDistance = -1L


    constructor(parcel: Parcel) : this() {
        valid = parcel.readByte() != 0.toByte()
        // The ordinal indexes the enum's entries directly, so a value outside the enum throws.
        accuracy = AccuracyLevel.entries.toTypedArray()[parcel.readInt()]
        speedMode = SpeedMode.entries.toTypedArray()[parcel.readInt()]
        deltaTime = parcel.readLong()
        deltaDistance = parcel.readLong()
    }

    fun isValid() = valid

    /** Arrival time, ms since the epoch. */
    fun getEta() = System.currentTimeMillis() + deltaTime

    /** Milliseconds still to go. */
    fun getTimeRemaining() = deltaTime

    fun getMode() = speedMode

    fun copyFrom(other: TrackSettings) {
        valid = other.valid
        accuracy = other.accuracy
        speedMode = other.speedMode
        deltaTime = other.deltaTime
        deltaDistance = other.deltaDistance
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This order must match the Parcel constructor: valid byte, accuracy ordinal, speed-mode
        // ordinal, deltaTime, deltaDistance.
        parcel.writeByte(if (valid) 1 else 0)
        parcel.writeInt(accuracy.ordinal)
        parcel.writeInt(speedMode.ordinal)
        parcel.writeLong(deltaTime)
        parcel.writeLong(deltaDistance)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class AccuracyLevel {
        NORMAL, LOW, INACCURATE
    }

    enum class SpeedMode {
        TimeDelta,
        SpeedAvg
    }

    companion object CREATOR : Parcelable.Creator<TrackSettings> {
        override fun createFromParcel(parcel: Parcel): TrackSettings {
            return TrackSettings(parcel)
        }

        override fun newArray(size: Int): Array<TrackSettings?> {
            return arrayOfNulls(size)
        }
    }
}
