package com.miberen.mapapp

import java.util.Locale

/** Display names of routing profile keys and of map-feature class values. */
object CM {

    /** The label of a routing profile key such as "foot", "mtb" or "motorcar". */
    fun providerName(key: String): String = ProviderNames.labelFor(key)

    object ProviderNames {
        private val labels = mapOf(
            "foot" to "Walking",
            "hike" to "Hiking",
            "bike" to "Cycling",
            "bicycle" to "Cycling",
            "mtb" to "Mountain bike",
            "car" to "Car",
            "motorcar" to "Car",
        )

        fun labelFor(name: String): String = labels[name.lowercase(Locale.ROOT)] ?: normalize(name)

        /** "fast_food" gives "Fast food". */
        fun normalize(value: String): String =
            value.replace('_', ' ').trim().replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
}
