package app.util

/**
 * Stores an instruction's point interval [start, end] as text, e.g. "12,40".
 */
object IntervalCodec {
    fun format(interval: IntArray): String = interval.joinToString(",")

    /** The two indexes of [text], or null when it is null or not two integers. */
    fun parse(text: String?): IntArray? {
        val parts = text?.split(',') ?: return null
        if (parts.size != 2) return null
        val start = parts[0].trim().toIntOrNull() ?: return null
        val end = parts[1].trim().toIntOrNull() ?: return null
        return intArrayOf(start, end)
    }
}
