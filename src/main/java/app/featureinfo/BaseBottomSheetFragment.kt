/*
 * Shows feature details in a bottom sheet that lives in the host activity's bottom_sheet layout,
 * and keeps a binding to the tracking service while the fragment is resumed. onResume binds the
 * TrackingServiceConnection and attaches BottomSheetBehavior to the layout; onPause removes the
 * callback and unbinds, so the two always run as a pair. showWhenReady waits for onResume to find
 * the layout, using the pendingShow flag. The navigation helpers pass a GeoPoint to the activity's
 * track session, or store a route target when no recent fix exists, and then dismiss the sheet by
 * removing the fragment tagged bottom_sheet_frag.
 */
package app.featureinfo

import geo.GeoPoint
import geo.GeoPoint3
import mapoverlay.MapOverlay
import overlaytools.OverlayBuilder
import overlaytools.OverlayType
import android.content.Context
import android.location.Location
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import res.AnimResources
import app.util.ErrorLogger
import app.util.LocationProvider
import app.util.toWaypoint
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.TrackRouteOps
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceConnection
import com.google.android.material.bottomsheet.BottomSheetBehavior

open class BaseBottomSheetFragment<T> : Fragment(), TrackingServiceConnection.Listener {

    /**
     * Data the subclass renders. FeatureInfoFragment reads it in onCreateView, so it must be set
     * before the view is created.
     */
    @JvmField
    var payload: Any? = null

    /**
     * Found in the host activity's view tree, not in this fragment's own view. It stays null until
     * onResume runs, or if the activity has no such view, and showWhenReady checks for that.
     */
    private var sheetLayout: LinearLayout? = null
    @JvmField
    protected var bottomSheet: BottomSheetBehavior<*>? = null
    private var hidden = false
    /**
     * Set when showWhenReady is called before onResume has found the layout; onResume clears it
     * and tries again once.
     */
    private var pendingShow = false

    /**
     * Height in pixels, applied in onResume; it sets how much of the sheet shows in
     * STATE_COLLAPSED.
     */
    open fun getPeekHeight(ctx: Context): Int {
        return ctx.resources.getDimensionPixelSize(R.dimen.lowerP)
    }

    fun getPayload(): Any? {
        return payload
    }

    open fun onSheetDismissed() {
    }

    /**
     * The subclass hook runs first, even when no fragment is found under the tag.
     */
    fun dismissSheet() {
        onSheetDismissed()
        removeBottomSheetFragment()
    }

    /**
     * isHideable is forced to true before STATE_HIDDEN is set, because the behavior does not
     * accept the hidden state on a sheet that cannot be hidden.
     */
    fun hideSheet() {
        try {
            bottomSheet?.let {
                it.isHideable = true
                it.state = BottomSheetBehavior.STATE_HIDDEN
            }
            hidden = true
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /** Whether the sheet opens collapsed, showing only its peek area, instead of expanded. */
    protected open val peekEnabled: Boolean = false

    /**
     * Copied into the behavior on each onResume; hideSheet overrides it with true.
     */
    protected open fun isHideable(): Boolean {
        return false
    }

    protected fun getBottomSheet(): BottomSheetBehavior<*>? {
        return bottomSheet
    }

    /**
     * Only the hidden transition is forwarded, whether it comes from hideSheet or from a swipe on
     * a hideable sheet.
     */
    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(view: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                onSheetHidden()
            }
        }

        override fun onSlide(view: View, slideOffset: Float) {
        }
    }

    protected open fun onSheetHidden() {
    }

    /**
     * The connection and behavior are rebuilt on every resume because onPause unbinds the service
     * and removes the callback.
     */
    override fun onResume() {
        super.onResume()

        val ctx = requireContext()
        trackingServiceHelper = TrackingServiceConnection(ctx, this)

        // BottomSheetBehavior.from requires the view's layout params to carry that behavior. If
        // the lookup returns null, bottomSheet keeps its previous value.
        sheetLayout = requireActivity().findViewById<LinearLayout?>(R.id.bottom_sheet)?.apply {
            bottomSheet = BottomSheetBehavior.from(this).apply {
                isHideable = this@BaseBottomSheetFragment.isHideable()
                peekHeight = getPeekHeight(requireContext())
                addBottomSheetCallback(sheetCallback)
                // This resolves to the layout from the outer apply, since the behavior has no
                // click listener, so a tap on the sheet toggles between collapsed and expanded.
                setOnClickListener { onSheetClick() }
            }
        }
        if (pendingShow) {
            pendingShow = false
            showWhenReady()
        }
    }

    /**
     * The state change is posted on the layout with a 100 ms delay instead of being applied at
     * once. Called before onResume, this only sets pendingShow.
     */
    protected fun showWhenReady() {
        if (sheetLayout != null)
            sheetLayout?.postDelayed({ expandSheet() }, 100L)
        else pendingShow = true
    }

    /**
     * Any state other than collapsed, including expanded or dragging, moves the sheet to
     * collapsed.
     */
    private fun onSheetClick() {
        bottomSheet?.apply {
            if (state == BottomSheetBehavior.STATE_COLLAPSED)
                state = BottomSheetBehavior.STATE_EXPANDED
            else
                state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * With peekEnabled the sheet opens at peekHeight; otherwise it opens fully expanded.
     */
    private fun expandSheet() {
        bottomSheet?.state = if (peekEnabled) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * trackingServiceHelper is lateinit, so this relies on onResume having run first.
     */
    override fun onPause() {
        bottomSheet?.removeBottomSheetCallback(sheetCallback)
        trackingServiceHelper.unbind()
        super.onPause()
    }

    /**
     * Only latitude and longitude are copied into the GeoPoint. The cast requires a MapActivity
     * host, and the sheet closes even when there is no track session.
     */
    protected fun startNavigation(startPoint: GeoPoint3, startName: String?) {
        val startGP = GeoPoint(startPoint.lat(), startPoint.lon())
        startName?.let { startGP.putTag("name", startName) }
        (activity as MapActivity).trackSession?.startRouteFromPoint(startGP)
        dismissSheet()
    }

    protected fun navigateToDestination(dest: GeoPoint3, destName: String?) {
        // When the fragment is detached, this returns before dismissing, so the sheet stays open.
        val ctx = context ?: return

        val destGP = GeoPoint(dest.lat(), dest.lon())
        destName?.let {
            destGP.putTag("name", destName)
        }

        val mapActivity = activity as MapActivity

        val lastKnownLocation = getLastKnownLocation(ctx)
        // With a fix less than five minutes old, the route starts there. Otherwise the destination
        // is stored as pending, and locating starts only if the tracking state is 0.
        if (lastKnownLocation != null) {
            mapActivity.trackSession?.startRouteBetween(lastKnownLocation.toWaypoint(getString(R.string.currLoc)).geoPoint(), destGP)
        } else {
            mapActivity.mapViewModel.routeToTargetPending = true
            mapActivity.mapViewModel.routeTarget = destGP
            mapActivity.getTrackingService()?.takeIf {
                it.getTrackingState() == 0
            }?.let { TrackRouteOps.startLocate(mapActivity, it) }
        }
        dismissSheet()
    }

    private fun getLastKnownLocation(ctx: Context): Location? {
        val location = LocationProvider.getLastKnownLocation(ctx) ?: return null
        // 1000 × 60 × 5 = 300000 ms. A fix taken 299000 ms ago is kept; one taken 300000 ms ago is
        // rejected, because the comparison is strict.
        val allowedAge = 1000L * 60 * 5
        return if (System.currentTimeMillis() - location.time < allowedAge) location else null
    }

    private lateinit var trackingServiceHelper: TrackingServiceConnection

    override fun onTrackingServiceConnected(service: TrackingService.TrackingControl) {
        // The control is stored before the hook runs, so onServiceBound can read boundService.
        boundService = service
        onServiceBound()
    }

    protected open fun onServiceBound() {
    }

    @JvmField
    protected var boundService: TrackingService.TrackingControl? = null
    protected fun getBoundService(): TrackingService.TrackingControl? {
        return boundService
    }

    /**
     * The lookup is by tag, not by this instance, and nothing happens if no fragment is added
     * under bottom_sheet_frag. Exceptions, such as committing after state is saved, are logged,
     * not thrown.
     */
    protected fun removeBottomSheetFragment() {
        try {
            val fm = parentFragmentManager
            val f = fm.findFragmentByTag("bottom_sheet_frag")
            if (f != null && f.isAdded) {
                val ft = fm.beginTransaction()
                ft.setCustomAnimations(
                    AnimResources.enter,
                    AnimResources.exit
                ).remove(f).commit()
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    fun setPayload(payload: Any?) {
        this.payload = payload
    }

    protected fun showCoordsOverlay(
        ctx: Context,
        gp: GeoPoint3,
        tvCoordsPlugin: TextView,
        isOnline: Boolean
    ) {
        // A marker overlay with MUST priority, marked as licensed according to the application.
        val tool =
            OverlayBuilder().setType(OverlayType.MarkerOverlay).build(MapOverlay.Priority.MUST)
        activity?.let {
            tool.setLicensed(MapAppUtils.isLicensed(it.application))
        }

        val specifics = MapAppSpecificsProvider.getInstance(ctx).specifics(ctx)
        specifics.addOverlay(tool)
        // The overlay is added whether or not the fragment is added; only the hiding of the text
        // view depends on isAdded.
        if (isAdded) {
            tvCoordsPlugin.visibility = View.GONE
        }
    }
}
