/*
 * Keeps the latest location fix, orientation source and altitude, and publishes them as
 * display-ready strings through LiveData for the UI to observe. update() sends each non-null input
 * to its own private updater. Each updater formats with the shared Measurement units and writes
 * with .value, so calls must come from the main thread, as LiveData's setValue requires. The last
 * location is kept so createWaypoint() can turn it into a Waypoint later.
 */
package app.featureinfo

import model.Altitude
import geo.LocationSource
import model.Waypoint

import app.util.AltitudeText
import app.util.Measurement
import app.util.UnitFormatter

import android.app.Application
import android.content.Context
import android.location.Location

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ProviderNames
import com.miberen.mapapp.R

import java.text.DateFormat

class LocationViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The coordinate formatter is built once per view model from the application context and
     * reused for every location update.
     */
    private val formatter = CoordFormatFactory.formatterFromDefaults(getApplication<Application>().applicationContext)
    private val timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
    private val coordsLive = MutableLiveData<String?>()
    val coords: MutableLiveData<String?>
        get() = coordsLive
    private val providerLive = MutableLiveData<String?>()
    val provider: MutableLiveData<String?>
        get() = providerLive
    private val accuracyLive = MutableLiveData<String?>()
    val accuracy: MutableLiveData<String?>
        get() = accuracyLive
    private val elevationLive = MutableLiveData<String?>()
    val elevation: MutableLiveData<String?>
        get() = elevationLive
    private val elevationTextLive = MutableLiveData<String?>()
    val elevationText: MutableLiveData<String?>
        get() = elevationTextLive
    private val timeLive = MutableLiveData<String?>()
    /**
     * These unit settings are shared by every formatting call here except the heading altitude and
     * the elevation fetch, which pass null.
     */
    private val units = Measurement()
    val time: MutableLiveData<String?>
        get() = timeLive
    private val headingTextLive = MutableLiveData<String?>()
    val headingText: MutableLiveData<String?>
        get() = headingTextLive
    private val bearingLive = MutableLiveData<String?>()
    val bearing: MutableLiveData<String?>
        get() = bearingLive

    /**
     * Only updateLocation sets this, so createWaypoint returns null until a non-null location has
     * arrived.
     */
    private var lastLocation: Location? = null
    /**
     * The waypoint takes the localized "my location" string as its name and the fix's own
     * timestamp, not the current time.
     */
    fun createWaypoint(): Waypoint? {
        return lastLocation?.let { loc ->
            Waypoint(
                getApplication<Application>().applicationContext.getString(R.string.my_location),
                loc.latitude,
                loc.longitude,
                loc.time
            )
        }
    }

    private var lastElevation: Altitude? = null
    /**
     * A null altitude leaves both elevation strings and lastElevation unchanged.
     */
    private fun updateElevation(altitude: Altitude?) {
        altitude?.let {
            val ctx: Context = getApplication<Application>().applicationContext
            elevationLive.value = AltitudeText.altitudeText(ctx, altitude)
            val weAlm = UnitFormatter.formatAltitude(altitude.meters, units)
            elevationTextLive.value = weAlm.formatWithUnit(ctx)
            lastElevation = altitude
        }
    }

    /**
     * A null location keeps the previous coordinate, accuracy, time and provider texts. Accuracy
     * is formatted through formatElevation, so it uses the same distance units as heights.
     */
    private fun updateLocation(location: Location?) {
        location?.let {
            val ctx: Context = getApplication<Application>().applicationContext
            coordsLive.value = formatter.formatLocationSimple(it)
            val accuracy = UnitFormatter.formatElevation(it.accuracy, units)
            accuracyLive.value = accuracy.formatWithUnit(ctx)
            timeLive.value = timeFormat.format(it.time)
            providerLive.value = ProviderNames.getDisplayName(it.provider)
            lastLocation = it
        }
    }

    private var lastOrientation = null as LocationSource?
    private fun updateOrientation(source: LocationSource?) {
        // Unlike the other updaters, a null source clears the bearing and heading texts. update()
        // never reaches that branch because it only passes a non-null orientation.
        source?.let {
            val ctx: Context = getApplication<Application>().applicationContext
            val angle = UnitFormatter.formatAngle(it.bearing, units)
            // The text joins the formatted angle and the compass point for the same bearing,
            // separated by " / ".
            bearingLive.value = angle.formatWithUnit(ctx) + " / " + UnitFormatter.compassPoint(it.bearing)
            headingTextLive.value = "${source.describe(ctx)} (${UnitFormatter.formatAltitude(source.altitude, null).formatWithUnit(ctx)})"
        } ?: let {
            bearingLive.value = null
            headingTextLive.value = null
        }
        // This is stored even when the source is null.
        lastOrientation = source
    }

    /**
     * The three inputs are independent: a null argument leaves that group of LiveData values as
     * they were.
     */
    fun update(location: Location?, orientation: LocationSource?, altitude: Altitude?) {
        location?.let {
            updateLocation(it)
        }

        orientation?.let {
            updateOrientation(it)
        }

        altitude?.let {
            updateElevation(it)
        }
    }

    fun setLocation(location: Location) {
        updateLocation(location)
    }
}
