/*
 * Shows live diagnostics for the location source the app gets from its specifics provider. It
 * reports whether coarse and fine location permissions are granted, the source's name and running
 * state, and the provider, time and coordinates of each fix. The subscribe switch drives
 * startLocationUpdates and stopLocationUpdates. These check coarse permission and go through the
 * permission request flow when it is missing, and onRequestPermissionsResult resumes that flow.
 * The activity is itself the listener, so onLocationChanged writes straight into the three value
 * views, and onDestroy stops updates.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.util.DateTimeFormatHelper
import com.miberen.mapapp.view.LabelAndValueView
import location.LocationSource

/**
 * Look at location providers.
 */
class ALocationProviderDiagnosticsActivity : AppCompatActivity(), LocationSource.LocationListener {

    companion object

    /**
     * Tapping either permission view requests that permission when it is denied, or opens the
     * system location settings when it is granted.
     */
    private lateinit var coarsePermissionView: LabelAndValueView
    private lateinit var finePermissionView: LabelAndValueView
    private lateinit var providerView: LabelAndValueView
    private lateinit var timeView: LabelAndValueView
    private lateinit var locationView: LabelAndValueView

    /**
     * Null when the factory returns no source; every call on it is then skipped, so the subscribe
     * switch only changes the displayed text.
     */
    private var locationSource: LocationSource? = null
    private lateinit var coordinateProvider: CoordinateFormatter

    /**
     * The same follow mode is passed both to startUpdates and to the isRunning check.
     */
    private val followMode = LocationSource.FollowMode.FollowPosition
    /**
     * The intermediate switch sets isEnabled on this object, and the object is handed to
     * startUpdates when subscribing.
     */
    private val trackingOptions = LocationSource.TrackingOptions()

    private fun hasPermission(requested: String) = ContextCompat.checkSelfPermission(this, requested) == PackageManager.PERMISSION_GRANTED

    /**
     * Fills only the provider, time and location views; the permission and provider-name views
     * keep their values.
     */
    private fun setAllValues(text: String) {
        providerView.setValueText(text)
        timeView.setValueText(text)
        locationView.setValueText(text)
    }

    private fun openLocationSettings() {
        try {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (e: Exception) {
            // Any failure to launch settings, such as no activity handling the intent, is shown as
            // a toast instead of propagating.
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startLocationUpdates() {
        // Without coarse permission, this requests it under code 123 and stops here;
        // onRequestPermissionsResult calls this method again once it is granted.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 123)
            return
        }

        setAllValues(getString(AppResourceIdsE.waitingForLocation))

        // The activity serves as both context and listener, so fixes arrive in onLocationChanged.
        locationSource?.startUpdates(this, this, followMode, trackingOptions)
    }

    private fun stopLocationUpdates() {
        locationSource?.stopUpdates()
        showDefaultValue()
    }

    private fun updatePermissionStatus() {
        coarsePermissionView.setValueText(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION).toString())
        finePermissionView.setValueText(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).toString())
    }

    private fun showDefaultValue() {
        setAllValues(getString(AppRes.AppStrings.noValue))
    }

    /**
     * Only the newest fix is shown; the list of locations is ignored.
     */
    override fun onLocationChanged(lastLocation: Location, locations: MutableList<Location>?) {
        providerView.setValueText(ProviderNames.getDisplayName(lastLocation.provider))
        timeView.setValueText(DateTimeFormatHelper.formatTimestamp(lastLocation.time))
        locationView.setValueText(coordinateProvider.formatLocation(lastLocation))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(AppResourceIdsA.activityLocationProviderDiagnostics)
        coarsePermissionView = findViewById(ResourceIds.lavLocPermissionCoarse)
        coarsePermissionView.setOnClickListener {
            // check permission status and trigger permissions-request if state is denied
            if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 121)
            } else {
                openLocationSettings()
            }
        }
        finePermissionView = findViewById(ResourceIds.lavLocPermissionFine)
        finePermissionView.setOnClickListener {
            // check permission status and trigger permissions-request if state is denied
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 122)
            } else {
                openLocationSettings()
            }
        }
        updatePermissionStatus()

        val intermediateSwitch = findViewById<SwitchCompat>(ResourceIds.switchIntermediate)
        intermediateSwitch.setOnCheckedChangeListener { _, isChecked ->
            trackingOptions.isEnabled = isChecked
        }

        val subscribeSwitch = findViewById<SwitchCompat>(ResourceIds.switchSubscribe)
        subscribeSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                startLocationUpdates()
            } else {
                stopLocationUpdates()
            }

            // The intermediate switch is locked while subscribed, so trackingOptions can only
            // change between subscriptions.
            intermediateSwitch.isEnabled = !isChecked
        }

        providerView = findViewById(ResourceIds.lavProvider)
        timeView = findViewById(ResourceIds.lavTime)
        locationView = findViewById(ResourceIds.lavLocation)

        // This must follow the three findViewById calls above, because setAllValues touches those
        // lateinit views and would throw if run earlier.
        showDefaultValue()
        coordinateProvider = CoordFormatFactory.formatterFromDefaults(this)

        val services = MapAppSpecificsProvider.getInstance(this)
        locationSource = services.getLocationSourceFactory()
            .createLocationSource(this, "ALocationProviderALM")
        locationSource?.let {
            findViewById<LabelAndValueView>(ResourceIds.lavProviderName).setValueText(it.getProviderName())
            // The running state is read once at creation and is not refreshed on subscribing or
            // unsubscribing.
            findViewById<LabelAndValueView>(ResourceIds.lavProviderRunning).setValueText(it.isRunning(this, followMode).toString())
        }
    }

    override fun onDestroy() {
        // Updates are stopped before the activity is torn down, so the source no longer reports
        // into it.
        locationSource?.stopUpdates()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {
        // An empty result means the request was interrupted, and nothing is refreshed.
        if (grantResults.isEmpty())
            return

        when(requestCode) {
            // Codes 121 and 122 come from tapping the permission views and only refresh the
            // true/false display.
            121, 122 -> {
                updatePermissionStatus()
            }
            123 -> {
                updatePermissionStatus()
                // Code 123 comes from startLocationUpdates; a grant resumes subscribing, and a
                // denial only refreshes the permission status.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startLocationUpdates()
            }
        }
    }

}
