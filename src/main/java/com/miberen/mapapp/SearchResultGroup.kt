package com.miberen.mapapp

import android.content.Context
import location.search.PlaceResult

/**
 * The results of one search source, shown under one heading.
 */
class SearchResultGroup(private val label: String, private val results: List<PlaceResult>) {
    fun getResults(): List<PlaceResult> = results

    fun getLabel(ctx: Context): String = label
}
