package util

/** Turns the scale that a GPS-delta location source reports into a scale the map view can show. */
class ScaleConverter {

    fun convertScale(value: Float): Float = value.coerceIn(MIN_SCALE, MAX_SCALE)

    /** The scale keeps no listeners of its own; the legend detaches from it like from its other sources. */
    @Suppress("UNUSED_PARAMETER")
    fun unregisterListener(listener: Any) = Unit

    private companion object {
        const val MIN_SCALE = 0.5f
        const val MAX_SCALE = 4f
    }
}
