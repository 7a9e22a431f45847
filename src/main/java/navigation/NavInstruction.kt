/*
 * Holds one navigation instruction in a form that can pass through an Android Parcel: a sign,
 * text, distance and duration, plus a display-only extra string. It can be built from any
 * Instruction, converted from a RouteInstruction, or read back from a parcel. writeToParcel and
 * the parcel constructor must keep the same field order. extra is not written, so it is null after
 * a round trip.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import app.routing.model.Instruction
import app.routing.model.RouteInstruction

class NavInstruction(
    // type of instruction
    override val sign: RouteInstruction.InstructionType
) : Instruction, Parcelable {
    // instruction text
    override var text: String? = null
    // formatted distance shown with the instruction
    var extra: String? = null
    override var distance: Int = 0
    override var duration: Double = 0.0

    constructor(other: Instruction) : this(other.sign) {
        this.text = other.text
        this.distance = other.distance
        this.duration = other.duration
    }
    
    /** Distance in whole metres, duration in seconds. */
    constructor(other: RouteInstruction) : this(other.type) {
        this.text = other.text
        this.distance = other.distance.toInt()
        // The RouteInstruction duration is divided by 1000, so 12500 becomes 12.5; the distance is
        // truncated to an Int.
        this.duration = other.duration / 1000.0
    }

    /**
     * The sign travels as its enum ordinal, so reordering the InstructionType entries changes how
     * existing parcels are read back.
     */
    constructor(p: Parcel) : this(RouteInstruction.InstructionType.entries[p.readInt()]) {
        text = p.readString()
        distance = p.readInt()
        duration = p.readDouble()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NavInstruction?> = object : Parcelable.Creator<NavInstruction?> {
            override fun createFromParcel(p: Parcel): NavInstruction {
                return NavInstruction(p)
            }

            override fun newArray(i: Int): Array<NavInstruction?> {
                return arrayOfNulls(i)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, i: Int) {
        dest.writeInt(sign.ordinal)
        dest.writeString(text)
        dest.writeInt(distance)
        dest.writeDouble(duration)
    }
}
