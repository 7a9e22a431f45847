package model

import com.miberen.mapapp.AltitudeReference

/**
 * An altitude in metres with the reference it is measured against.
 */
class Altitude(val meters: Double, private val reference: AltitudeReference = AltitudeReference.DEFAULT) {
    fun getValue() = meters
    fun getReference() = reference
}
