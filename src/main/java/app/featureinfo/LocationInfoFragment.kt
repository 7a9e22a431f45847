/*
 * Builds a bottom sheet for a device location in code: a title, five text rows bound to the view
 * model's live strings, and save and close buttons. The location arrives as the sheet's payload.
 * It is applied in onCreateView when it came first, or through showLocation once the view model
 * exists. Saving opens the add-waypoint screen with the view model's waypoint and then closes the
 * sheet.
 */
package app.featureinfo

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity as AddWaypointFromMapActivity
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.R

/** The sheet for a tap on the own-position marker: coordinates, accuracy, altitude, time and source of the fix; it can be kept as a waypoint. */
class LocationInfoFragment : BaseBottomSheetFragment<Location>() {

    private lateinit var viewModel: LocationViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        viewModel = ViewModelProvider(this)[LocationViewModel::class.java]
        // Converts 12 dp of padding to pixels; for example, density 3 gives 36 px.
        val pad = (12 * ctx.resources.displayMetrics.density).toInt()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(ctx).apply {
            setText(R.string.my_location)
            textSize = 18f
        })
        fun row(data: LiveData<String?>) {
            val tv = TextView(ctx)
            root.addView(tv)
            // Rows whose text is null or empty are hidden, so absent fields take no space in the
            // sheet.
            data.observe(viewLifecycleOwner) { tv.text = it; tv.visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE }
        }
        row(viewModel.coords)
        row(viewModel.accuracy)
        row(viewModel.elevationText)
        row(viewModel.time)
        row(viewModel.provider)
        val buttons = LinearLayout(ctx)
        buttons.addView(Button(ctx).apply {
            setText(R.string.save_as_waypoint)
            setOnClickListener { saveAsWaypoint() }
        })
        buttons.addView(Button(ctx).apply {
            setText(R.string.close)
            setOnClickListener { dismissSheet() }
        })
        root.addView(buttons)
        (getPayload() as? Location)?.let { showLocation(ctx, it) }
        return root
    }

    fun showLocation(ctx: Context, location: Location) {
        payload = location
        // The location is kept as the payload in any case. The view model only gets it once
        // onCreateView has created it.
        if (::viewModel.isInitialized) viewModel.setLocation(location)
        showWhenReady()
    }

    private fun saveAsWaypoint() {
        val act = activity ?: return
        // When the trial check returns true, nothing is saved and the sheet stays open.
        if (MapAppUtils.checkTrialAndNotify(act)) return
        // Without a waypoint from the view model, nothing is started and the sheet stays open.
        val wp = viewModel.createWaypoint() ?: return
        startActivity(Intent(act, AddWaypointFromMapActivity::class.java).putExtra("wp", wp))
        dismissSheet()
    }
}
