package model

import android.location.Location

/**
 * A recorded track fix: time, position, altitude, accuracy and speed.
 */
class ElevationLocation : Location {
    constructor(provider: String) : super(provider)
    constructor(other: Location) : super(other)
}
