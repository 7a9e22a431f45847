package navigation

/** Distances in metres before an instruction point at which it is shown and spoken. */
interface NavInstructionsConfig {
    fun alertDistance(): Double
    fun spokenDistance(): Double
}
