package com.miberen.mapapp

import android.content.Context
import res.AppStrings

/**
 * What an altitude is measured against: the provider's default (usually the WGS84 ellipsoid)
 * or mean sea level.
 */
enum class AltitudeReference {
    DEFAULT,
    MSL,
    ;

    fun getLabel(ctx: Context): String =
        ctx.getString(if (this == MSL) AppStrings.altRefMsl else AppStrings.altRefDefault)
}
