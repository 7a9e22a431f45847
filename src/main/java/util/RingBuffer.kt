package util

/** Keeps the last [capacity] items added; when full, adding drops the oldest. */
class RingBuffer(private val capacity: Int) : Iterable<Any> {

    private val items = ArrayDeque<Any>(capacity)

    fun add(item: Any) {
        if (items.size == capacity) items.removeFirst()
        items.addLast(item)
    }

    override fun iterator(): Iterator<Any> = items.iterator()
}
