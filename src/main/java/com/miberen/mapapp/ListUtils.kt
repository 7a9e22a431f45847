package com.miberen.mapapp

object ListUtils {
    /**
     * Turns the order of [list] around in place (the route runs the other way). Doing it twice gives the first
     * order back, so the route-point list undoes it by running it again.
     */
    @JvmStatic
    fun <T> sortList(list: MutableList<T>) = list.reverse()
}
