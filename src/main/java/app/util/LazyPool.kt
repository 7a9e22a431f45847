package app.util

/**
 * Reuses objects between passes: [obtain] hands out pooled entries, creating them on first need;
 * [reset] makes all of them available again.
 */
class LazyPool<T>(private val factory: () -> T) {
    private val items = ArrayList<T>()
    private var used = 0

    fun obtain(): T {
        if (used == items.size) items.add(factory())
        return items[used++]
    }

    fun reset() {
        used = 0
    }
}
