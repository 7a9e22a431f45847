package app.routing.model

/**
 * Which end of its point range a route instruction refers to.
 */
enum class InstructionReferenceMode(val code: String) {
    StartSegment("start"),
    EndSegment("end");

    companion object {
        /** Reads a stored [code]; unknown or null text gives [StartSegment]. */
        @JvmStatic
        fun parse(code: String?): InstructionReferenceMode =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: StartSegment

        /** Accepts a code or an enum name, as sent by routing services. */
        @JvmStatic
        fun fromValue(value: String?): InstructionReferenceMode =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: parse(value)
    }
}
