package com.miberen.mapapp

/** Marks lists whose items changed on another screen, so they reload when shown again. */
enum class ListRefreshFlags {
    WAYPOINTS;

    @Volatile
    private var refreshNeeded = false

    fun setRefreshNeeded(needed: Boolean) {
        refreshNeeded = needed
    }

    /** True once after a change was marked. */
    fun consumeRefreshNeeded(): Boolean = refreshNeeded.also { refreshNeeded = false }
}
