package app.util

object CollectionUtils {
    fun <T> singletonList(item: T): List<T> = listOf(item)

    /** Removes the entries after the first [max]; returns [list]. */
    fun <T> limit(list: MutableList<T>, max: Int): MutableList<T> {
        if (max >= 0 && list.size > max) list.subList(max, list.size).clear()
        return list
    }
}
