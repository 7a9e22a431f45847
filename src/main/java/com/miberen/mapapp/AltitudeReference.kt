package com.miberen.mapapp

/**
 * What an altitude is measured against: the provider's default (usually the WGS84 ellipsoid)
 * or mean sea level.
 */
enum class AltitudeReference {
    DEFAULT,
    MSL,
}
