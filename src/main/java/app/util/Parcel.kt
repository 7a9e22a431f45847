/*
 * Reads and writes a Boolean with the native Parcel methods on API 29+, and below that as an int,
 * 1 or 0.
 */
package app.util

import android.os.Build
import android.os.Parcel

fun Parcel.readBooleanCompat(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) readBoolean() else readInt() > 0

fun Parcel.writeBooleanCompat(value: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        writeBoolean(value)
    } else {
        writeInt(if (value) 1 else 0)
    }
}
