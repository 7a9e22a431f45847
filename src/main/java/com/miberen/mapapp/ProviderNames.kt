package com.miberen.mapapp

import android.location.LocationManager

/** Names of location providers ("gps", "network", ...) for the screen. */
object ProviderNames {

    /** Short label, e.g. "GPS". */
    fun getLabel(provider: String?): String = when (provider) {
        null -> "-"
        LocationManager.GPS_PROVIDER -> "GPS"
        LocationManager.NETWORK_PROVIDER -> "NET"
        "fused" -> "FUSED"
        LocationManager.PASSIVE_PROVIDER -> "PASSIVE"
        else -> provider.uppercase()
    }

    /** Full name, e.g. "Satellite (GPS)". */
    fun getDisplayName(provider: String?): String = when (provider) {
        null -> "-"
        LocationManager.GPS_PROVIDER -> "Satellite (GPS)"
        LocationManager.NETWORK_PROVIDER -> "Network (cell, Wi-Fi)"
        "fused" -> "Fused"
        LocationManager.PASSIVE_PROVIDER -> "Passive"
        "map" -> "Map"
        else -> provider
    }
}
