/*
 * Shows a bottom sheet summarising one track: its name, description, activity, date, distance,
 * optional duration, and a legend line drawn in the track's map colour. onCreate gets the database
 * instance and registers the fragment for export events and preference changes, and onDestroy
 * unregisters both. onCreateView binds the views, wires the action buttons, then loads the track
 * named by the "trackId" argument. Loading reads the database on a background dispatcher, fills
 * the views on the main thread, stores the id in the trackId field and then shows the sheet. The
 * buttons and menu read that field, so they act on the last track that loaded successfully.
 */
package app.featureinfo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.routes.AppDatabase
import app.util.DateTimeFormatHelper
import app.util.FragmentNavigator
import app.util.Measurement
import app.util.ViewUtils as TextViewUtils
import app.util.UnitFormatter
import app.waypoint.ui.DbItemActionsFragment
import app.waypoint.ui.TrackInfoFragment
import cachemap.CacheMapType
import com.miberen.mapapp.AppResourceIdsA
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.ExportListener
import com.miberen.mapapp.MapAppDimenIds
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StylePrefsDefaults
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackDetailFragment : BaseBottomSheetFragment<Long>(), ExportListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared database instance, used for both track reads and export notifications.
     */
    private lateinit var trackMan: AppDatabase
    private lateinit var dateUtils: DateTimeFormatHelper

    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView

    /**
     * Stays -1 until loadTrackDetails succeeds; the full-details button does nothing while it is
     * -1.
     */
    private var trackId: Long = -1L

    /**
     * One Measurement instance is passed to both the distance and the duration formatting calls.
     */
    private val distanceFormatter = Measurement()

    /**
     * Intentionally empty; only finished exports trigger a reload.
     */
    override fun onItemStarted(type: ExportListener.ExportItemType, ids: LongArray) {}

    // Reloads the details when the displayed track was among the changed tracks
    override fun onItemFinished(type: ExportListener.ExportItemType, ids: LongArray) {
        // A detached fragment has no context, so the event is ignored.
        val ctx = context ?: return
        if (type == ExportListener.ExportItemType.TRACK && isAdded && ids.contains(trackId)) {
            loadTrackDetails(ctx, trackId)
        }
    }

    fun loadTrackDetails(ctx: Context, id: Long) {
        // The scope is not tied to the fragment lifecycle, so the result is checked against
        // isAdded before any view is touched.
        CoroutineScope(Dispatchers.Main).launch {
            // The database read runs off the main thread; only its result comes back to Main.
            val trackInfo = withContext(Dispatchers.Default) {
                trackMan.getTrackInfo(id)
            }
            if (!isAdded) return@launch
            // A null result leaves the views and trackId unchanged and the sheet is not shown.
            if (trackInfo != null) {
                (activity as MapActivity).getOverlayManager(-1)?.getTrackOverlay()?.also {
                    mapLegendView.lineColor = it.getLineColor(id)
                    mapLegendView.invalidate()
                }

                tvName.text = trackInfo.getName()
                TextViewUtils.setOptionalText(tvDesc, trackInfo.getDescription())
                TextViewUtils.setOptionalText(tvActivity, trackInfo.getActivityName())
                tvDate.text = dateUtils.formatDate(trackInfo.getTime())

                tvDistance.text =
                    UnitFormatter.formatShortDistance(trackInfo.getLength(), distanceFormatter)
                        .formatWithUnit(ctx)
                // Tracks without a duration hide the row entirely rather than showing an empty
                // value.
                if (trackInfo.hasDuration()) {
                    tvDuration.visibility = View.VISIBLE
                    tvDuration.text =
                        UnitFormatter.formatDuration(trackInfo.getDuration(), distanceFormatter)
                            .formatWithUnit(ctx)
                } else {
                    tvDuration.visibility = View.GONE
                }

                // The id is recorded only after the views show this track, so the buttons never
                // target a track that failed to load.
                this@TrackDetailFragment.trackId = id

                // Called last, after every field has been filled.
                showWhenReady()
            }
        }
    }

    /**
     * After layout, the peek height is the measured summary height plus padding, for example 120
     * px + 16 px = 136 px. Before layout, height would read 0, so a fixed default dimension is
     * used instead.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut)
            containerPeek.height + resources.getDimensionPixelSize(MapAppDimenIds.peekHeightPadding)
        else resources.getDimensionPixelSize(MapAppDimenIds.defaultPeekHeight)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        trackMan = AppDatabase.getInstance(ctx)
        // Registered here and removed in onDestroy, so reloads happen for the whole lifetime of
        // the fragment.
        trackMan.addListener(this)
        dateUtils = DateTimeFormatHelper(ctx)

        // Paired with the unregister call in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(ctx)
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(AppResourceIdsA.trackDetailsSheet, container, false)

        containerPeek = v.findViewById(ResourceIds.containerPeek)
        // Posting defers the call until after the first layout pass, so getPeekHeight sees
        // isLaidOut true and a real height; the context check skips it if the fragment was
        // detached meanwhile.
        containerPeek.post {
            context?.let { ctx ->
                bottomSheet?.peekHeight = getPeekHeight(ctx)
            }
        }
        val ctx = requireContext()

        mapLegendView = v.findViewById(ResourceIds.mapLegendView)
        mapLegendView.type = MapLegendView.MapLegendMode.LINE

        tvName = v.findViewById(ResourceIds.tvName)
        tvDesc = v.findViewById(ResourceIds.tvDesc)
        tvActivity = v.findViewById(ResourceIds.tvActivity)
        tvDate = v.findViewById(ResourceIds.tvDate)
        tvDistance = v.findViewById(ResourceIds.tvDistance)
        tvDuration = v.findViewById(ResourceIds.tvDuration)

        val btnFullDetails = v.findViewById<Button>(ResourceIds.btnDetails)
        btnFullDetails.setOnClickListener {
            if (trackId != -1L) {
                val i = Intent(this.activity, TrackDetailsFragmentActivity::class.java)
                i.putExtra("trackId", trackId)
                startActivity(i)
            }
        }

        // Opens the actions dialog for a single database item: type 2 and a one-element id array
        // holding the current trackId.
        val btnClose = v.findViewById<Button>(ResourceIds.btnActions)
        btnClose.setOnClickListener {
            val f = DbItemActionsFragment()
            val args = Bundle()
            args.putInt("dbItemType", 2)
            args.putLongArray("dbItemIDs", longArrayOf(trackId))
            f.arguments = args

            FragmentNavigator.showDialog(activity, f)
        }

        val btnInfo = v.findViewById<Button>(ResourceIds.btnInfo)
        btnInfo.setOnClickListener {
            val f = TrackInfoFragment()
            val args = Bundle()
            args.putLong("track_id", trackId)
            f.arguments = args

            FragmentNavigator.showDialog(activity, f)
        }

        val btnHide = v.findViewById<Button>(ResourceIds.btnHide)
        btnHide.setOnClickListener {
            // Removes only this id from the track overlay, redraws the map so the line disappears,
            // then closes the sheet.
            val ctx = activity as MapActivity
            val nlo = ctx.getOverlayManager(-1)?.getTrackOverlay()
            nlo?.removeTracks(longArrayOf(trackId))
            ctx.mapView.redraw()
            dismissSheet()
        }

        val btnOptions = v.findViewById<Button>(ResourceIds.btnOptions)
        btnOptions.setOnClickListener {
            // Item ids 9 and 8 are matched in the click listener below; item 9 is added only when
            // MapAppUtils.isLicensed is true for the application.
            val mnu = PopupMenu(ctx, it)
            val menu = mnu.menu
            activity?.application?.let { app ->
                if (MapAppUtils.isLicensed(app)) {
                    menu.add(0, 9, 0, AppResourceIdsE.cacheMap)
                }
            }
            menu.add(0, 8, 0, AppResourceIdsE.trackStyle)

            mnu.setOnMenuItemClickListener { mitem ->
                when (mitem.itemId) {

                    9 -> {
                        val callerActivity = this.activity as MapActivity
                        // The cache-map screen opens only when the current layer can be used and a
                        // tiled layer exists; otherwise nothing happens, but the click still
                        // counts as handled.
                        if (callerActivity.canUseCurrentLayer()) {
                            val ctx = requireActivity() as MapActivity
                            val intent = Intent(ctx, CacheMapSpecifyZoomActivity::class.java)
                            val mapView = ctx.mapView
                            val layer = mapView.getTiledMapLayer()
                            if (layer != null) {
                                // The map type is passed as its enum ordinal, and the layer's
                                // timestamp and tile size are passed along with the map's base
                                // scale.
                                intent.putExtra("cacheMapType", CacheMapType.Track.ordinal)
                                intent.putExtra("trackOrRouteId", trackId)
                                intent.putExtra("tcId", layer.timestamp)
                                intent.putExtra("zoomStart", layer.tileSize)
                                intent.putExtra("baseScale", mapView.getBaseScale())
                                ctx.startActivity(intent)
                            }
                        }
                        true
                    }

                    8 -> {
                        val styleIntent = Intent(this.activity, V11TrackStylePreferenceActivity::class.java)
                        styleIntent.putExtra("trackId", trackId)
                        startActivity(styleIntent)
                        true
                    }

                    else -> {
                        // Returning false lets the menu treat unknown ids as unhandled.
                        false
                    }
                }
            }

            mnu.show()
        }

        // This local value shadows the trackId field. Bundle.getLong returns 0 for a missing key,
        // so -1 is used only when there are no arguments at all.
        val trackId = arguments?.getLong("trackId") ?: -1L
        loadTrackDetails(ctx, trackId)

        return v
    }

    /**
     * Undoes both registrations made in onCreate; the context may already be null, in which case
     * the preference listener is left as is.
     */
    override fun onDestroy() {
        trackMan.removeListener(this)

        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it)
                .unregisterOnSharedPreferenceChangeListener(this)
        }

        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // Notifications without preferences or a key carry nothing to apply.
        if (sharedPreferences == null || key == null) return

        when {
            // The new colour is read with the legend's current colour as the fallback, then a
            // redraw is scheduled.
            key == "pref_track_style_color" -> {
                mapLegendView.lineColor =
                    sharedPreferences.getInt(key, mapLegendView.lineColor)
                mapLegendView.postInvalidate()
            }

            key == "pref_track_style_line_width_int" -> {
                with(mapLegendView) {
                    // The width comes from StylePrefsDefaults, which resolves it from the context
                    // and the changed preferences.
                    lineWidth = StylePrefsDefaults.getTrackLineWidth(requireContext(), sharedPreferences)
                    postInvalidate()
                }
            }
        }
    }
}
