package app.routing.model

import android.content.Context

/**
 * One turn instruction of a route. [startIndex] and [endIndex] (inclusive) index the route's
 * geometry.
 */
class RouteInstruction {
    var id: Long = -1L
    var text: String? = null
    /** Metres. */
    var distance: Double = 0.0
    /** Milliseconds. */
    var duration: Long = 0L
    var startIndex: Int = 0
    var endIndex: Int = 0
    var type: InstructionType = InstructionType.Undefined
    /** The street the instruction leads into, if known. */
    var street: String? = null
    /** Roundabout exit, 0 when none. */
    var exitNumber: Int = 0
    /** Roundabout turn angle in degrees. */
    var turnAngle: Double = 0.0

    var rtime: Long
        get() = duration
        set(value) { duration = value }
    var intervalStart: Int
        get() = startIndex
        set(value) { startIndex = value }
    var intervalEnd: Int
        get() = endIndex
        set(value) { endIndex = value }
    var exitNo: Int
        get() = exitNumber
        set(value) { exitNumber = value }
    var angle: Double
        get() = turnAngle
        set(value) { turnAngle = value }
    val description: String? get() = text
    val sign: InstructionType get() = type

    fun distance() = distance
    fun duration() = duration
    fun startIndex() = startIndex
    fun endIndex() = endIndex
    fun turn() = type

    enum class InstructionType(val code: Int, private val text: String?) {
        Undefined(-99, null),
        Continue(0, "Continue"),
        TurnSlightLeft(-1, "Turn slightly left"),
        TurnLeft(-2, "Turn left"),
        TurnSharpLeft(-3, "Turn sharp left"),
        TurnSlightRight(1, "Turn slightly right"),
        TurnRight(2, "Turn right"),
        TurnSharpRight(3, "Turn sharp right"),
        KeepLeft(-7, "Keep left"),
        KeepRight(7, "Keep right"),
        UTurn(-98, "Make a U-turn"),
        UTurnRight(8, "Make a U-turn to the right"),
        UseRoundabout(6, "Take the roundabout"),
        UseRoundaboutLeft(-6, "Take the roundabout"),
        OffRoute(-100, "Off route"),
        Finish(4, "Arrive at destination");

        /** Text for the turn, null for [Undefined]. */
        @Suppress("UNUSED_PARAMETER")
        fun label(ctx: Context): String? = text

        companion object {
            /** Maps a routing-service sign code; unknown codes give [Undefined]. */
            @JvmStatic
            fun fromValue(code: Int): InstructionType = entries.firstOrNull { it.code == code } ?: Undefined
        }
    }
}
