package app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import geo.GeoPoint3

/** The device's last known position, and map points as [Location]s. */
object LocationProvider {

    /** The newest last-known fix of all providers, or null without permission or fix. */
    fun getLastKnownLocation(ctx: Context): Location? {
        val appCtx = ctx.applicationContext
        if (ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) return null
        val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        return try {
            lm.getProviders(false).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            ErrorLogger.log(e)
            null
        }
    }

    /** A [Location] at [point] (provider "map"), e.g. as the reference location of a dialog. */
    fun toLocation(point: GeoPoint3): Location = Location("map").apply {
        latitude = point.latitude
        longitude = point.longitude
        time = System.currentTimeMillis()
    }
}
