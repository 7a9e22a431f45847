package app.util

/**
 * Tests of state bit masks (tracking state, menu state, event flags). Every test is true when the
 * value has at least one of the mask's bits, so a mask such as 384 (128|256) matches either bit.
 */
object MenuFlags {
    fun isSet(value: Int, mask: Int): Boolean = (value and mask) != 0

    fun hasFlag(value: Int, mask: Int): Boolean = isSet(value, mask)

    fun hasFlags(value: Int, mask: Int): Boolean = isSet(value, mask)

    fun has(value: Int, mask: Int): Boolean = isSet(value, mask)
}
