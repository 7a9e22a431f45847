package app.util

import kotlin.math.min

// first n elements as a view on this list, not a copy
fun <T> List<T>.take(n: Int): List<T> = subList(0, min(this.size, n))
