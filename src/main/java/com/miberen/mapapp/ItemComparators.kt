package com.miberen.mapapp

import model.Waypoint

/** Orderings for lists of map items. */
object ItemComparators {

    /** Orders waypoints by the number stored as extra [key], smallest first; those without it come last. */
    class ExtraValueComparator(private val key: String) : Comparator<Waypoint> {
        private fun valueOf(w: Waypoint): Double = (w.getExtra(key) as? Number)?.toDouble() ?: Double.MAX_VALUE

        override fun compare(a: Waypoint, b: Waypoint): Int = valueOf(a).compareTo(valueOf(b))
    }
}
