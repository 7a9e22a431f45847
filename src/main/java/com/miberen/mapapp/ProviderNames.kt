package com.miberen.mapapp

import java.util.Locale

/**
 * Readable labels for the raw names providers hand out.
 */
object ProviderNames {
    /** A key such as "bus_stop" as a label: "Bus stop". */
    fun normalize(name: String): String =
        name.replace('_', ' ').trim().replaceFirstChar { it.titlecase(Locale.getDefault()) }
}
