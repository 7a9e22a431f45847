/*
 * Describes an update's origin as an enum type with a bearing, an altitude and a type-dependent
 * value, and carries them through a parcel. The type travels as its ordinal, so writer and reader
 * must agree on the enum's order.
 */
package geo

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

/**
 * Where a position or orientation update came from, with the bearing and altitude it carried.
 * For [Type.GPS_DELTA] sources [value] is the map scale to apply.
 */
class LocationSource(
    private val type: Type,
    val bearing: Float = 0f,
    val altitude: Float = 0f,
    private val value: Float = 0f,
) : Parcelable {

    enum class Type(val label: String) {
        GPS("GPS"),
        NETWORK("Network"),
        FUSED("Fused"),
        GPS_DELTA("GPS delta"),
        COMPASS("Compass"),
        MANUAL("Manual"),
    }

    fun type() = type

    fun value() = value

    @Suppress("UNUSED_PARAMETER")
    fun describe(ctx: Context): String = type.label

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type.ordinal)
        dest.writeFloat(bearing)
        dest.writeFloat(altitude)
        dest.writeFloat(value)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocationSource> {
            override fun createFromParcel(src: Parcel) =
                LocationSource(Type.entries[src.readInt()], src.readFloat(), src.readFloat(), src.readFloat())

            override fun newArray(size: Int) = arrayOfNulls<LocationSource>(size)
        }
    }
}
