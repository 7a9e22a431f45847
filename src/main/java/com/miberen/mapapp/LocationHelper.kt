package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Gets the map a first location fix. */
object LocationHelper {

    /** Request code whose grant the tracking activity answers by starting location updates. */
    private const val REQUEST_LOCATE = 20

    /**
     * Turns on the tracking service's location updates, asking for the location permission first
     * when it is missing. Without a bound service nothing happens.
     */
    fun requestLocation(act: Activity, control: TrackingService.TrackingControl?) {
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                act, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATE
            )
            return
        }
        control?.startLocationUpdates()
    }
}
