/*
 * Holds the progress of one navigation session (status, distance traveled and remaining, arrival
 * flag, destination) and carries it through a Parcel. A pending NavInstruction is handed over with
 * setPendingInstruction and read with takeInstruction. takeInstruction clears only the flag, while
 * release clears both the flag and the instruction. The companion is the Parcelable creator and
 * also holds a shared RouteTracker.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import geo.GeoPoint
import app.routing.model.RouteInstruction
import app.util.readBooleanCompat
import app.util.writeBooleanCompat

class NavigationState(
    /**
     * starting point of navigation
     */
    private val origin: GeoPoint?
) :
    Parcelable {
    var state: NavigationStatus = NavigationStatus.NotStarted
    var traveled = 0.0

    /**
     * indicates arrival
     */
    var isArrived = false
    var name: String? = null
    private var remaining = 0.0
    private var pendingInstruction: NavInstruction? = null
    private var instructionPending = false
    var destination: GeoPoint? = null

    /**
     * create [NavigationState] from a parcel
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable(GeoPoint::class.java.classLoader)) {
        // The status is stored as its ordinal and is read in exactly the order writeToParcel
        // writes the fields.
        state = NavigationStatus.entries.toTypedArray()[parcel.readInt()]
        isArrived = parcel.readBooleanCompat()
        remaining = parcel.readDouble()
        traveled = parcel.readDouble()
        // The flag is read first because setPendingInstruction forces it to true. Reassigning it
        // afterwards restores the written value, so a parcel written with false still reads back
        // false.
        val pending = parcel.readBooleanCompat()
        setPendingInstruction(parcel.readParcelable(RouteInstruction::class.java.classLoader))
        instructionPending = pending
        this.destination = parcel.readParcelable(GeoPoint::class.java.classLoader)
    }

    /**
     * The instruction itself stays in place, so repeated calls return the same object until
     * release or a new setPendingInstruction.
     */
    fun takeInstruction(): NavInstruction? {
        instructionPending = false
        return pendingInstruction
    }

    fun setPendingInstruction(instruction: NavInstruction?) {
        instructionPending = true
        pendingInstruction = instruction
    }

    /** Drops the pending instruction once a consumer has shown it. */
    fun release() {
        instructionPending = false
        pendingInstruction = null
    }
    
    companion object CREATOR : Parcelable.Creator<NavigationState> {
        /** The route to show again when the map screen applies its routes. */
        var mapSettings: RouteTracker? = null
        override fun createFromParcel(parcel: Parcel) = NavigationState(parcel)
        override fun newArray(i: Int): Array<NavigationState?> = arrayOfNulls(i)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeParcelable(origin, i)
        parcel.writeInt(state.ordinal)
        parcel.writeBooleanCompat(isArrived)
        parcel.writeDouble(remaining)
        parcel.writeDouble(traveled)
        // The flag is written before the instruction, matching the reading constructor, which
        // restores it after setPendingInstruction.
        parcel.writeBooleanCompat(instructionPending)
        // always written, also when null, so the reading constructor stays aligned
        val instruction = pendingInstruction
        parcel.writeParcelable(instruction, i)
        parcel.writeParcelable(destination, i)
    }
}
