package app.util

/** Tests on bit sets held in an Int. */
object BitFlags {
    /** True when any bit of [mask] is set in [flags]. */
    fun isSet(flags: Int, mask: Int) = flags and mask != 0

    fun hasFlag(flags: Int, mask: Int) = isSet(flags, mask)
}
