/*
 * Lists the stop locations set on the companion as lines of time and coordinates. A tap asks the
 * tracking control to start a go-to to that location, with the line as its label. The service and
 * the list live in static companion fields, so they must be set before the dialog is built and are
 * shared by all instances.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.location.Location
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingService
import java.util.Date
import java.util.Locale

/**
 * The places where the recording stood still, with their times; tapping one starts a go-to there.
 * The host sets the service and the places through the companion before showing it.
 */
class StopLocationsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val stops = locations
        val timeFormat = DateFormat.getTimeFormat(ctx)
        val items = stops.map { loc ->
            String.format(Locale.US, "%s  %.5f, %.5f", timeFormat.format(Date(loc.time)), loc.latitude, loc.longitude)
        }.toTypedArray()
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.stop_locations_title)
            .setItems(items) { _, which ->
                val loc = stops[which]
                // With no service set, the tap only closes the dialog.
                trackingService?.startGoto(loc.latitude, loc.longitude, items[which], -1L)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private var trackingService: TrackingService.TrackingControl? = null
        private var locations: List<Location> = emptyList()

        fun setTrackingService(service: TrackingService.TrackingControl?) {
            trackingService = service
        }

        fun setLocations(stops: List<Location>) {
            // Stores a copy, so later changes to the caller's list do not alter the stored
            // locations.
            locations = ArrayList(stops)
        }
    }
}
