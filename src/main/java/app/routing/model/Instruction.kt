package app.routing.model

/**
 * A navigation instruction as shown to the user.
 */
interface Instruction {
    val sign: RouteInstruction.InstructionType
    val text: String?
    /** Metres. */
    val distance: Int
    /** Seconds. */
    val duration: Double
}
