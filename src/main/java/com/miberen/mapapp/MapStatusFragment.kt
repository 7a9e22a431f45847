/*
 * Shows a small status panel over the map when the tiled overlay has no data at the current zoom
 * or visible area, or is still loading tiles. A main-thread handler started in onActivityCreated
 * polls the map view and overlay once a second. It picks a status and shows or hides the panel
 * only when that status changes. Clicking the panel in a no-data state opens a message dialog.
 * updateOverlay swaps the tracked overlay and its labels, and onDestroy stops the polling loop by
 * removing queued messages and dropping the handler.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.AProgressbar
import common.CommonStrings
import app.waypoint.ui.MessageDialog
import geo.BoundingBox
import app.util.FragmentNavigator
import app.util.SnackbarHelper
import res.AppStrings
import com.miberen.mapapp.DrawableIds as DR
import com.miberen.mapapp.TileOobLayer as PartialDefinedTiledMapLayer

/**
 * A fragment to display the status of the map.
 *
 */
class MapStatusFragment : Fragment() {

    enum class TileStatus {
        NOT_VISIBLE,
        NO_DATA_AT_GIVEN_ZOOM,
        NO_DATA_AT_GIVEN_BOUNDS,
        LOADING_TILES
    }

    private var mapView: MapViewController? = null

    private var tiledOverlay: TiledMapLayer? = null

    private lateinit var tvTitle: TextView
    private lateinit var tvNote: TextView
    private lateinit var tvZoomLevels: TextView
    private lateinit var progressbar: AProgressbar

    private lateinit var rootView: View

    /**
     * Last applied status; NOT_VISIBLE matches the panel being hidden, which is how onCreateView
     * sets it up.
     */
    private var status = TileStatus.NOT_VISIBLE

    private var handler: Handler? = StatusHandler()

    private fun findTiledOverlay(): TiledMapLayer? {
        return findMapView().tiledOverlay
    }

    private fun findMapView(): ScreenTileMapView2 {
        // Requires the host activity to be a MapActivity; otherwise the cast throws.
        return (activity as MapActivity).mapView
    }

    private fun formatZoomRange(tiledOverlay: TiledMapLayer) =
        "(${tiledOverlay.minZoomLevel} - ${tiledOverlay.maxZoomLevel})"

    /**
     * A handler that checks every second on the state of the [MapViewController]
     * and [TiledMapLayer].
     */
    private inner class StatusHandler : Handler(Looper.getMainLooper()) {

        /**
         * Reused on every tick to receive the visible bounding box.
         */
        private val cacheTracker = BoundingBox()

        /**
         * Check if the visible bounding box lies outside the coverage of a partially defined layer.
         *
         * @return 'true' if it does.
         */
        private fun hasMissingTiles(): Boolean {
            val to = tiledOverlay
            if (to != null && to is PartialDefinedTiledMapLayer) {
                // Only reached from handleMessage after mapView was checked to be non-null.
                // Partial overlap with the coverage counts as having tiles; only a view entirely
                // outside it reports missing.
                mapView!!.getVisibleBoundingBox(cacheTracker)
                return !cacheTracker.intersects(to.coverageBounds)
            }
            return false
        }

        /**
         * Set the icon for the notice.
         *
         * @param tv The [TextView] to put the icon according to the status in.
         * @param iconRes The icon resource id.
         */
        private fun setNoteIcon(tv: TextView, iconRes: Int) {
            tv.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        }

        /**
         * Trigger the update if the status has really changed.
         *
         * @param newStatus The new status.
         */
        private fun updateStatus(newStatus: TileStatus) {
            // Skipping unchanged statuses keeps the panel and snackbar from being reset every
            // second.
            if (status == newStatus) return

            when (newStatus) {
                TileStatus.NO_DATA_AT_GIVEN_BOUNDS, TileStatus.NO_DATA_AT_GIVEN_ZOOM -> {
                    progressbar.visibility = View.GONE
                    // The zoom range is shown only for the zoom case, where it explains why
                    // nothing is drawn.
                    tvZoomLevels.visibility =
                        if (newStatus == TileStatus.NO_DATA_AT_GIVEN_BOUNDS) View.GONE else View.VISIBLE
                    setNoteIcon(tvNote, DR.noData)
                    tvNote.setText(AppStrings.noData)
                }
                TileStatus.LOADING_TILES -> {
                    progressbar.visibility = View.VISIBLE
                    tvZoomLevels.visibility = View.GONE
                    setNoteIcon(tvNote, DR.loading)
                    tvNote.setText(CommonStrings.loading)
                }
                TileStatus.NOT_VISIBLE -> SnackbarHelper.hide(context, rootView)
            }

            // Entering any visible status from NOT_VISIBLE shows the panel, while going back to
            // NOT_VISIBLE hides it in the when above, so each change does exactly one of the two.
            if (status == TileStatus.NOT_VISIBLE) {
                SnackbarHelper.show(context, rootView)
            }
            status = newStatus
        }

        override fun handleMessage(msg: Message) {
            if (mapView != null) {
                val to = tiledOverlay
                // When no overlay is known yet, this tick only fetches it from the map view; the
                // status is evaluated from the next tick on.
                if (to == null) {
                    tiledOverlay = mapView!!.tiledOverlay
                } else {
                    val zoomLevel = mapView!!.zoomLevel
                    // Checks run in priority order: a zoom outside the overlay's range wins over
                    // missing coverage, which wins over pending tile requests. For example, zoom 5
                    // on an overlay with range 8 to 16 reports NO_DATA_AT_GIVEN_ZOOM whatever is
                    // loading.
                    when {
                        (zoomLevel < to.minZoomLevel || zoomLevel > to.maxZoomLevel) -> updateStatus(
                            TileStatus.NO_DATA_AT_GIVEN_ZOOM
                        )
                        hasMissingTiles() -> updateStatus(TileStatus.NO_DATA_AT_GIVEN_BOUNDS)
                        mapView!!.pendingRequestsCount > 0 -> updateStatus(TileStatus.LOADING_TILES)
                        else -> updateStatus(TileStatus.NOT_VISIBLE)
                    }
                }
            }
            // Re-posts itself each time, which keeps the once-a-second loop going until onDestroy
            // removes message 0.
            sendEmptyMessageDelayed(0, 1000L)
        }
    }


    private fun onRootClick(v: View) {
        when (status) {
            TileStatus.NO_DATA_AT_GIVEN_BOUNDS, TileStatus.NO_DATA_AT_GIVEN_ZOOM -> {
                val dialog = MessageDialog()
                val args = Bundle()
                args.putString("title", getString(AppStrings.noDataDialogTitle))
                args.putString("msg", getString(AppStrings.noDataDialogMessage))
                args.putString("bt.pos.txt", getString(AppStrings.dialogPositive))
                args.putString("bt.neg.txt", getString(AppStrings.dialogNegative))
                // The two no-data statuses pass different action numbers to the dialog.
                args.putInt("action", if (status == TileStatus.NO_DATA_AT_GIVEN_BOUNDS) 623476 else 623477)
                dialog.arguments = args
                FragmentNavigator.showDialog(activity, dialog)
            }
            else -> {
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mapView = findMapView()
        findTiledOverlay()?.let {
            tiledOverlay = it
        }
        // Starts the polling loop; handleMessage schedules every later tick.
        handler?.sendEmptyMessage(0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutIds.mapStatus, container, false)

        rootView.visibility = View.GONE

        tvTitle = rootView.findViewById(ViewIds.title)
        tvNote = rootView.findViewById(ViewIds.note)
        tvZoomLevels = rootView.findViewById(ViewIds.zoomLevels)
        progressbar = rootView.findViewById(ViewIds.progressbar)

        val tileOverlay =
            (activity as MapActivity?)?.mapView?.tiledOverlay
        if (tileOverlay != null) {
            tvTitle.text = tileOverlay.getLocalizedLabel(requireContext())
            tvZoomLevels.text = formatZoomRange(tileOverlay)
        }

        rootView.setOnClickListener { v -> onRootClick(v) }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        tiledOverlay = null
        // Removing pending messages before nulling the handler stops the self-rescheduling loop,
        // so no further ticks run after destruction.
        handler?.removeMessages(0)
        handler = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The title is saved so onViewStateRestored can put it back when the view is recreated.
        outState.putString("title", tvTitle.text.toString())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.containsKey("title"))
            tvTitle.text = savedInstanceState.getString("title")
    }

    /**
     * Update for the given tiled overlay.
     *
     * @param tiledOverlay The new tiled overlay.
     */
    fun updateOverlay(tiledOverlay: TiledMapLayer?) {
        val ctx = context
        // Ignored when the overlay is null or the fragment has no context; otherwise the next poll
        // uses the new overlay's zoom range.
        if (tiledOverlay != null && ctx != null) {
            tvTitle.text = tiledOverlay.getLocalizedLabel(ctx)
            tvZoomLevels.text = formatZoomRange(tiledOverlay)
            this.tiledOverlay = tiledOverlay
        }
    }

    companion object
}
