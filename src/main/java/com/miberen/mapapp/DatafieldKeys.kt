/*
 * Maps each data field mode to a fixed string key, and lets callers supply their own key for modes
 * that have none.
 */
package com.miberen.mapapp

class DatafieldKeys {

    enum class DatafieldMode {

        Undefined, Track, Goto, P2PRouteNavigation, Navigation, LocateMe
    }

    private fun keyForMode(mode: DatafieldMode): String? {
        return when (mode) {
            DatafieldMode.Goto -> "cb.df.goto"
            DatafieldMode.P2PRouteNavigation -> "cb.df.route"
            DatafieldMode.Navigation -> "cb.df.navigation"
            DatafieldMode.Track -> "cb.df.record"
            DatafieldMode.LocateMe -> "cb.df.locate_me"
            else -> null
        }
    }

    /**
     * Only Undefined lacks a key, so keyOrDefault(Undefined, "x") returns "x" and every other mode
     * ignores defKey.
     */
    fun keyOrDefault(mode: DatafieldMode, defKey: String): String {
        return keyForMode(mode) ?: defKey
    }

    companion object
}
