/*
 * Shows a grid of trip fields, cols by rows, whose contents TripMasterController fills and
 * refreshes. The grid updates while the activity is bound to TrackingService, which happens
 * between onResume and onPause. The service connection and tracking callbacks post bit-coded
 * messages to a main-looper handler. That handler refreshes the fields, reads the service state
 * into the action bar status flipper and the options menu, and starts or stops a 500 ms refresh
 * loop. Gestures find the field under the touch: double tap opens an enlarged popup over a block
 * of cells, and long press opens a per-field menu. Dialog results come back through the listener
 * methods and are matched by action code (2 for unit changes, 405 for resets).
 */
package com.miberen.mapapp

import common.CommonIds
import res.AnimResources
import res.BoolRes
import res.DimenRes
import res.AppStrings as StringRes
import dialogs.SelectionDialog as MultiSelectDialog
import dialogs.ResultListener
import dialogs.SelectionDialog as SelectFragment
import dialogs.TimedSelectFragment
import geo.GeoPoint
import geo.LocationSource
import res.AppStrings as LocationStrings
import navigation.NavigationState
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.util.MenuFlags
import app.util.ScreenUtils as ScreenMetrics

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.PopupMenu
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.miberen.mapapp.TrackingServiceCallback as TrackingCallbacks
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity
import com.miberen.mapapp.ui.AGridLayout
import com.miberen.mapapp.views.BindableView

/**
 * Trip Master
 *
 */
@StabilityInferred(parameters = 0)
class TripMasterActivity : TrackingActivity(), MultiSelectDialog.Listener, ResultListener,
    View.OnClickListener {

    /**
     * Grid container assigned in onCreate; its cols and rows are copied from the fields below, and
     * getPopupBounds and findTouchedView both walk it.
     */
    private lateinit var rootView: AGridLayout
    /**
     * Set in onCreate; while null, dispatchTouchEvent passes every event straight to super.
     */
    private var gestureDetector: GestureDetector? = null

    /** Controller for the trip master fields. */
    private lateinit var tripMasterController: TripMasterController

    private var adController: AdController? = null

    /**
     * Grid size read once in onCreate; getPopupBounds compares the tapped cell against cols - 1
     * and rows - 1 to pick a neighbour.
     */
    private var cols = 0
    private var rows = 0
    /**
     * Assigned only inside the supportActionBar block of onCreate; onCreate and updateStatusView
     * use it unconditionally afterwards, so an action bar must exist.
     */
    private lateinit var statusViewFlipper: ViewFlipper

    /**
     * The enlarged field popup currently or last shown; dismissPopup checks isShowing, so a
     * dismissed instance may stay here.
     */
    private var popup: PopupWindow? = null
    /**
     * Scratch result of collectViewsAt: reset to null, then overwritten by every view whose screen
     * rect contains the point, ending with the last one visited depth first.
     */
    private var lastHit: View? = null
    /**
     * Set in onResume when bindService is called and cleared only in unbindTracking, so onPause
     * unbinds at most once per bind.
     */
    private var isBound = false

    /**
     * Handles status messages. The bits of `Message.what`:
     * 0x01 refreshes the views once, 0x02 refreshes them every 500 ms,
     * 0x04 reads the state of the tracking service.
     */
    private val handler: Handler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // A single message may carry several bits; each block below is tested on its own, so
            // 0x05 both refreshes and reads state.
            if (msg.what and 0x01 == 0x01) {
                tripMasterController.updateAllViews()
            }

            if (msg.what and 0x02 == 0x02) {
                tripMasterController.updateAllViews()
                // Reposts itself, so the refresh repeats until removeMessages(0x02) is called,
                // either here when the state is 0 or in onPause.
                sendEmptyMessageDelayed(0x02, 500)
            }

            if (msg.what and 0x04 == 0x04) {
                try {
                    // Without a bound service nothing happens, and the menu and status view keep
                    // their last content.
                    getTrackingService()?.let { service ->
                        val state = service.state
                        refreshOptionsMenu(state)
                        updateStatusView(state)
                        // The mask 7808 starts the repeating refresh and a state of exactly 0
                        // stops it; any other state leaves the loop as it is.
                        if (MenuFlags.hasFlag(state, 7808)) sendEmptyMessage(0x02) else if (state == 0) removeMessages(
                            0x02
                        )

                        tripMasterController.onServiceChanged(state)
                    }
                } catch (e: RemoteException) {
                    ErrorLogger.logException(e)
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding passed to bindService()
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The cast assumes the bound service returns its TrackingControl binder; any other
            // binder throws ClassCastException here.
            val service = binder as TrackingService.TrackingControl
            setTrackingService(service)

            try {
                /* register callback for updates */
                service.registerCallback(trackingCallback)
                // The controller receives the service only after the callback is registered, so
                // updates it triggers already reach the handler.
                tripMasterController.setService(service)

                // 0x05 combines 0x01 and 0x04: the fields are drawn once and the menu and status
                // view are built from the fresh state.
                handler.sendEmptyMessage(0x05)
            } catch (e: RemoteException) {
                ErrorLogger.logException(e)
            }
            // Runs even when registration threw, so onPause will still unbind this connection.
            isBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                getTrackingService()?.unregisterCallback(trackingCallback)
            } catch (e: RemoteException) {
                ErrorLogger.logException(e)
            }
            // isBound stays true, so unbindTracking will still call unbindService for this
            // connection later.
            setTrackingService(null)
        }
    }

    /**
     * Callback for getting location and status updates.
     */
    private val trackingCallback: TrackingCallbacks.Stub = object : TrackingCallbacks.Stub() {
        // Of these callbacks only onLocationUpdate and onProgress post work; the rest ignore their
        // arguments.
        override fun onTrackUpdate(loc: Location, source: LocationSource?, fromTrack: Boolean) {}

        override fun onLocation(location: Location?) {
        }

        override fun onLocationUpdate(location: Location?, source: LocationSource?) {
            // Each location update causes one full field refresh, without reading the service
            // state.
            handler.sendEmptyMessage(0x01)
        }

        override fun onMapCenterChanged(newRoutePoint: GeoPoint) {}

        override fun onRouteUpdate(navigationUpdateInfo: NavigationState) {}

        override fun onTrackStarted(startTime: Long) {
        }

        override fun onProgress(current: Int, total: Int) {
            // Progress reports trigger a read of the service state, which may start or stop the
            // 500 ms loop.
            handler.sendEmptyMessage(0x04)
        }
    }

    /**
     * Reused scratch arrays, so hit testing and popup placement allocate no new arrays per touch.
     */
    private val screenLocation = IntArray(2)
    private val gridPosition = IntArray(2)
    /**
     * Constant true, so onCreateOptionsMenu depends only on the mask test of the state.
     */
    private val trackingAllowed = true

    /**
     * dismiss the popup.
     *
     * @return `false` if the popup was showing and got dismissed, otherwise `true`.
     */
    private fun dismissPopup(): Boolean {
        // The inverted result lets callers write "if (dismissPopup())" to mean nothing was closed,
        // so the event should be handled normally.
        popup?.let {
            if (it.isShowing) {
                it.dismiss()
                return false
            }
        }
        return true
    }

    /**
     * Computes the popup bounds covering the given view and its neighbouring grid cell.
     */
    private fun getPopupBounds(targetView: View): PopupCoords? {
        with(rootView) {
            // Returns null when the view is not a cell of this grid; showPopupFor then
            // dereferences the result.
            if (!getViewPosition(targetView, gridPosition)) {
                return null
            }

            val col = gridPosition[0]
            val row = gridPosition[1]

            // True when the cell is in the last column; the pair of corners then shifts one column
            // left so the block stays on screen.
            val firstCol = col == this@TripMasterActivity.cols - 1
            val lastRow = row == this@TripMasterActivity.rows - 1

            // Picks the top-left and bottom-right cells of a 2x2 block. With cols 3 and rows 4,
            // cell (2,3) gives corners (1,2) and (2,3), while cell (0,1) gives (0,1) and (1,2).
            val v1 = getView(if (firstCol) col - 1 else col, if (lastRow) row - 1 else row)!!
            val v2 = getView(if (!firstCol) col + 1 else col, if (!lastRow) row + 1 else row)!!

            return PopupCoords(v1, v2)
        }
    }

    /**
     * Find the touched/long-pressed view.
     */
    private fun findTouchedView(v: View, eventX: Int, eventY: Int): View? {
        // Must be cleared first, because collectViewsAt only writes lastHit on a hit and a stale
        // value would survive a miss.
        lastHit = null
        collectViewsAt(v, eventX, eventY)
        // lastHit holds the deepest view under the point; the configured field view is the nearest
        // of it and its parents.
        val fields = tripMasterController.getConfig().getViews()
        // Walks from the deepest hit up the parent chain and returns the first view that is one of
        // the controller's configured field views, or null when none is.
        return generateSequence(lastHit) { it.parent as? View }.firstOrNull { fields.contains(it) }
    }

    private fun collectViewsAt(v: View, eventX: Int, eventY: Int) {
        // Bounds are built in screen coordinates from getLocationOnScreen plus the view's width
        // and height.
        v.getLocationOnScreen(screenLocation)
        val rect = Rect(
            screenLocation[0], screenLocation[1],
            screenLocation[0] + v.width, screenLocation[1] + v.height
        )

        // Children are visited only when the parent contains the point, and each contained child
        // overwrites lastHit; the final value is the last view in depth-first order under the
        // point.
        if (rect.contains(eventX, eventY)) {
            lastHit = v
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    collectViewsAt(v.getChildAt(i), eventX, eventY)
                }
            }
        }
    }

    private fun defaultPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Dispatch touch events to the gesture detector.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // If the detector reports the event as handled, super is skipped and the views never
        // receive that event.
        return gestureDetector?.onTouchEvent(ev) == true ||
                super.dispatchTouchEvent(ev)
    }

    override fun finish() {
        super.finish()
        // The transition is applied after super.finish so it replaces the default close animation.
        overridePendingTransition(AnimResources.enterAnim, AnimResources.exitAnim)
    }

    override fun onItemResult(actionCode: Int, selected: MultiSelectDialog.Item, returnData: Intent?) {
        // Action code 2 is the one showOverflowMenu passes to showUnitChooser; results without the
        // "used_field" extra are ignored.
        if (actionCode == 2 && returnData != null && returnData.hasExtra("used_field")) {
            val usedField = returnData.getIntExtra("used_field", -1)
            // The selected item is cast to ValueItem, and its value becomes the new field type for
            // the field named by "used_field".
            tripMasterController.replaceFieldType(usedField, (selected as MultiSelectDialog.ValueItem).value)
        }
    }

    /**
     * Called when a [View] has been clicked.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View) {
        // The menu opens for the clicked view's parent, not for the view itself.
        showOverflowMenu(v.parent as View)
    }

    /**
     * Called when the activity is first created.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_master_view)

        gestureDetector = GestureDetector(this, GestureListener())

        rootView = findViewById(R.id.grid_layout)
        // TripDialogHelper supplies the grid size as a column and row pair, and both the layout
        // and this activity keep a copy.
        val (c, r) = TripDialogHelper.getGridSize(this)
        cols = c; rows = r
        rootView.cols = cols
        rootView.rows = rows

        // Inflate one view per grid cell.
        val allViews = mutableListOf<View>()

        val dp10 = resources.getDimensionPixelSize(DimenRes.gridSpacing)

        for (row in 0 until rows) {
            for (col in 0 until cols) {
                @SuppressLint("InflateParams")
                val v = layoutInflater.inflate(R.layout.trip_master_grid_view, rootView, false)
                // Ids are row * 10 + col; for example, row 2 col 3 gets 23. They stay distinct
                // only while cols is at most 10.
                v.id = row * 10 + col
                val lp = AGridLayout.LayoutParams(col, row).apply {
                    topMargin = dp10
                    bottomMargin = 0
                    // Every cell gets the top spacing, but the first column has no left spacing,
                    // so spacing falls only between columns.
                    leftMargin = if (col == 0) 0 else dp10
                    rightMargin = 0
                }
                rootView.addView(v, lp)
                allViews.add(v)
            }
        }

        // The controller receives every cell view in row-major order, keyed by this activity's
        // class name.
        val spec = MapViewPreset.Spec(this, allViews, TripMasterActivity::class.java.name)
        tripMasterController = TripMasterController(this, layoutInflater, spec, this)

        val prefs = defaultPrefs()
        // The keep-screen-on preference is read only here, so a change takes effect on the next
        // onCreate.
        rootView.keepScreenOn = prefs.getBoolean("cb_keep_display_active", false)

        supportActionBar?.let {
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowCustomEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayUseLogoEnabled(false)
            it.setCustomView(R.layout.trip_title_view)
            val customView = it.customView
            statusViewFlipper = customView.findViewById(R.id.action_bar_extra)
        }

        // Phones with a width of at most 420 dp get 12 sp text in the status line.
        if (!resources.getBoolean(BoolRes.isTablet) && ScreenMetrics.getScreenWidthDp(this) <= 420f) {
            statusViewFlipper.findViewById<TextView>(R.id.mtiv).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }

        if (intent.getBooleanExtra("show_ads", false)) {
            // Ads attach only when the launching intent sets "show_ads", and they are detached
            // again on Up navigation.
            adController = MapAppSpecificsProvider.getInstance(this)
                .getAdController(this).also {
                    it.attach(this)
                }
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var addRecordHereBtn = true

        try {
            // With no bound service the state is 0, so the Track item is added.
            val state = getTrackingService()?.state ?: 0
            // When the state passes mask 384, the Track item is left out and the add-field item is
            // promoted to always-visible instead.
            if (trackingAllowed && MenuFlags.hasFlag(state, 384)) {
                addRecordHereBtn = false
            } else {
                // The Track icon comes from the current state, which is why handleMessage
                // invalidates the menu on each state read.
                menu.add(Menu.NONE, 401, Menu.NONE, R.string.track).setIcon(
                    TextStyleResolver.getSubtitleRes(state)
                ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                addRecordHereBtn = true
            }
            // A RemoteException skips buildOptionsMenu, but the add-field, reset and settings
            // items below are still added.
            buildOptionsMenu(menu, state)
        } catch (e: RemoteException) {
            ErrorLogger.logException(e)
        }

        menu.add(Menu.NONE, 405, Menu.NONE, R.string.tp_add_field).setIcon(R.drawable.ic_add_field)
            .setShowAsAction(if (addRecordHereBtn) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, 404, Menu.NONE, R.string.tp_reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        val subMenu = menu.addSubMenu(R.string.further)
        subMenu.add(Menu.NONE, 7, Menu.NONE, R.string.tab_settings)
        subMenu.add(Menu.NONE, 8, Menu.NONE, R.string.acp_units_and_formats)
        subMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    /**
     * Shows the context menu for the given view.
     */
    private fun showOverflowMenu(v: View) {
        // The type is used by the menu actions and decides whether the reset entry appears.
        val type = tripMasterController.findFieldType(v)
        val menu = PopupMenu(this, v)
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> {
                    // Code 2 comes back in onItemResult, which applies the chosen unit.
                    TripDialogHelper.showUnitChooser(this, tripMasterController, type, 2, true)
                }

                2 -> {
                    sendCommand(type)
                }

                3 -> {
                    showPopupFor(v)
                }

                else -> {
                    // Unknown ids are reported as unhandled so the menu framework can handle them.
                    return@setOnMenuItemClickListener false
                }
            }

            true
        }

        val mnu = menu.menu
        mnu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.tiv_change_unit) + " …")
        mnu.add(Menu.NONE, 3, Menu.NONE, R.string.style)
        // Reset is offered only for tracked field types, which matches the filter in
        // showFieldPicker.
        if (tripMasterController.isTrackedType(type)) {
            mnu.add(Menu.NONE, 2, Menu.NONE, R.string.reset)
        }
        menu.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Field configuration is saved on destroy, after super.onDestroy has run.
        tripMasterController.savePrefs()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_T -> {
                // The T key closes the activity directly.
                finishAfterTransition()
                true
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                super.onKeyDown(keyCode, event)
            }

            KeyEvent.KEYCODE_BACK -> {
                // Back first closes an open popup and is consumed; it reaches super only when no
                // popup was showing.
                if (dismissPopup())
                    super.onKeyDown(keyCode, event)
                else true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Ads are detached only on this path, not on onDestroy or the T key.
                adController?.detach(this)
                finishAfterTransition()
                return true
            }

            // Item 404 opens the multi-choice picker whose result returns through onIdsSelected.
            404 -> {
                showFieldPicker()
                return true
            }

            405 -> {
                syncAndRefresh()
                return true
            }

            401 -> {
                // Item 401 passes the current service, which may be null when unbound.
                TrackRouteOps.saveTrackToFile(this, getTrackingService())
                return true
            }

            7 -> {
                startActivity(Intent(this, V11OptionsActivity::class.java))
                return true
            }

            8 -> {
                startActivity(Intent(this, V11UnitsAndFormatsPreferenceActivity::class.java))
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the repeating refresh before unbinding, so no timed refresh runs while paused.
        handler.removeMessages(0x02)
        unbindTracking()
        dismissPopup()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Disables the item with id 160914 if the menu contains one.
        menu.findItem(160914)?.isEnabled = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Flags 0 means the bind does not create the service; the connection fires only once the
        // service is running.
        if (!isBound) bindService(
            Intent(this, TrackingService::class.java),
            serviceConnection, 0
        ).also { isBound = true }
    }

    /**
     * Syncs the fields and refreshes the views.
     */
    private fun syncAndRefresh() {
        // The single 0x01 message redraws after the controller has synced its fields.
        tripMasterController.syncFields()
        handler.sendEmptyMessage(0x01)
    }

    /**
     * Passes the given field type to the controller and refreshes the views.
     */
    private fun sendCommand(fieldType: Int) {
        tripMasterController.sendServiceCommand(fieldType)
        handler.sendEmptyMessage(0x01)
    }

    /**
     * Shows a popup with an enlarged view of the given field.
     */
    private fun showPopupFor(v: View) {
        val type = tripMasterController.findFieldType(v)
        // -1 means the view is not a known field, and then no popup is shown.
        if (type != -1) {
            val bounds = getPopupBounds(v)
            val factory = tripMasterController.getViewFactory()
            val vp = factory.createView(applicationContext, type)

            (vp as? BindableView)?.bindTo(v)

            // The created view must contain the shared close button id; a missing one makes the
            // next line throw.
            val close = vp.findViewById<View>(CommonIds.btnClose)
            close.setBackgroundResource(R.drawable.popup_close_background)
            close.setOnClickListener { dismissPopup() }

            // The popup is focusable and sized to the block from getPopupBounds, and it is placed
            // with gravity 0 at the block's screen position.
            popup = PopupWindow(vp, bounds!!.width, bounds.height, true).apply {
                animationStyle = PopupAnimStyles.fadeStyle
                val backgroundColor = ContextCompat.getColor(applicationContext, R.color.aboutResId)
                setBackgroundDrawable(ColorDrawable(backgroundColor))
                showAtLocation(rootView, bounds.gravity, bounds.x, bounds.y)
                // The view is tagged while shown and untagged on dismiss, whether the close
                // button, back or onPause closes it.
                tripMasterController.tagView(vp, type)
                setOnDismissListener { tripMasterController.untagView(vp) }
            }
        }
    }

    /**
     * Shows a list dialog of the tracked field types to choose from.
     */
    private fun showFieldPicker() {
        // Only tracked types are offered, and each is paired with its display label.
        val fieldItems = tripMasterController.getFieldTypes()
            .filter { tripMasterController.isTrackedType(it) }
            .map { FieldItem(it, TripMasterController.labelFor(this, it)) }

        // The label and id arrays are built from the same list, so index i of one matches index i
        // of the other.
        val slctArray = Array(fieldItems.size) { idx -> fieldItems[idx].type }
        val slctArrayVals = Array(fieldItems.size) { idx -> fieldItems[idx].stringRes }

        // When the state passes mask 384, the timed variant of the dialog is used and given the
        // auto-close text.
        val timedDialog = MenuFlags.hasFlag(getTrackingService()?.state ?: 0, 384)

        val sf: DialogFragment = if (timedDialog) TimedSelectFragment() else SelectFragment()
        sf.arguments = Bundle().apply {
            putString("title", getString(R.string.reset))
            putString("bt.pos.txt", getString(R.string.reset))
            putStringArray("slct.arr", slctArrayVals)
            putIntArray("slct.retvals.arr", slctArray.toIntArray())
            // Action 405 is the code onIdsSelected checks to apply the chosen resets.
            putInt("action", 405)
            if (timedDialog) {
                putBoolean("timed", true)
                putInt("autoCloseResId", R.string.auto_close)
            }
        }
        FragmentNavigator.showDialog(this, sf)
    }

    private fun unbindTracking() {
        ErrorLogger.log("${TripMasterActivity::class.java.name}#unbindService()")
        if (isBound) {
            try {
                getTrackingService()?.unregisterCallback(trackingCallback)
            } catch (e: RemoteException) {
                ErrorLogger.logException(e)
            }
            // The connection is released even if unregisterCallback throws.
            unbindService(serviceConnection)
            isBound = false
        }
    }

    private fun refreshOptionsMenu(state: Int) {
        // The state is not used here; the options menu reads the state itself when it is rebuilt.
        invalidateOptionsMenu()
    }

    /**
     * Updates the status view at the top/action bar.
     */
    private fun updateStatusView(state: Int) {
        val currDisplayedChild = statusViewFlipper.displayedChild
        val recording = MenuFlags.hasFlag(state, 128)
        val fake = MenuFlags.hasFlag(state, 256)
        val gpsEnabled = MenuFlags.hasFlag(state, 1024)
        val routing = MenuFlags.hasFlag(state, 512)
        val networkEnabled = MenuFlags.hasFlag(state, 4096)

        // Counts the active modes, with recording and fake counting as one. For example, recording
        // with GPS gives 2, and network alone gives 1.
        val modeFoo =
            (if (recording || fake) 1 else 0) +
                    (if (gpsEnabled) 1 else 0) +
                    (if (routing) 1 else 0) +
                    (if (networkEnabled) 1 else 0)

        when {
            // Exactly one mode: its name goes into tiv, and the secondary line trTV is shown only
            // for the network provider.
            modeFoo == 1 -> {
                when {
                    recording || fake -> {
                        statusViewFlipper.findViewById<TextView>(R.id.tiv)
                            .setText(if (recording) R.string.trp_sts_recording else R.string.trp_sts_fake)
                        statusViewFlipper.findViewById<View>(R.id.trTV).visibility = View.GONE
                        if (currDisplayedChild != 2) statusViewFlipper.displayedChild = 2
                    }

                    routing || gpsEnabled -> {
                        statusViewFlipper.findViewById<TextView>(R.id.tiv).text =
                            if (routing) getString(R.string.routing) else getString(LocationStrings.gps)
                        statusViewFlipper.findViewById<View>(R.id.trTV).visibility = View.GONE
                        if (currDisplayedChild != 2) statusViewFlipper.setDisplayedChild(2)
                    }

                    networkEnabled -> {
                        statusViewFlipper.findViewById<TextView>(R.id.tiv).text =
                            getString(StringRes.tiv_network_provider)
                        val sts = statusViewFlipper.findViewById<TextView>(R.id.trTV)
                        sts.visibility = View.VISIBLE
                        // This branch runs only when networkEnabled is true, so "network" is
                        // passed here.
                        sts.text = ProviderNames.getDisplayName(if (networkEnabled) "network" else "gps")
                        if (currDisplayedChild != 2) statusViewFlipper.displayedChild = 2
                    }
                }
            }

            // Several modes: tiv shows recording if active, and trTV joins routing and GPS with "
            // / " when both are set.
            modeFoo > 1 -> {
                val resultTextView = statusViewFlipper.findViewById<TextView>(R.id.tiv)
                if (recording) {
                    resultTextView.setText(R.string.trp_sts_recording)
                    resultTextView.visibility = View.VISIBLE
                } else {
                    resultTextView.visibility = View.GONE
                }
                val trTextView = statusViewFlipper.findViewById<TextView>(R.id.trTV)
                if (routing || gpsEnabled) {
                    if (routing && gpsEnabled)
                        trTextView.text = "${getString(R.string.routing)} / ${getString(LocationStrings.gps)}"
                    else if (gpsEnabled)
                        trTextView.text = getString(LocationStrings.gps)
                    else if (routing)
                        trTextView.text = getString(R.string.routing)
                    trTextView.visibility = View.VISIBLE
                } else {
                    trTextView.visibility = View.GONE
                }
                // Modes with text all use flipper child 2; child 1 is the waiting text and child 0
                // is the idle view.
                if (currDisplayedChild != 2) statusViewFlipper.setDisplayedChild(2)
            }

            else -> {
                // With no counted mode, mask 54 shows the waiting-for-network text; a state of
                // exactly 0 returns to child 0, and anything else leaves the flipper unchanged.
                if (MenuFlags.hasFlag(state, 54)) {
                    statusViewFlipper.findViewById<TextView>(R.id.mtiv)
                        .setText(R.string.waiting_for_network)
                    if (currDisplayedChild != 1) statusViewFlipper.setDisplayedChild(1)
                } else if (state == 0 && currDisplayedChild != 0) {
                    statusViewFlipper.setDisplayedChild(0)
                }
            }
        }
    }

    override fun onItemsSelected(
        actionCode: Int,
        selected: Array<out MultiSelectDialog.Item>,
        returnData: Intent?,
    ) {
    }

    override fun onDialogDismissed(actionCode: Int) {}

    override fun onIdsSelected(actionCode: Int, selected: IntArray) {
        // Each selected type gets its own service command, followed by one refresh. An empty
        // selection still refreshes.
        if (actionCode == 405) {
            selected.forEach { type ->
                tripMasterController.sendServiceCommand(type)
            }
            handler.sendEmptyMessage(0x01)
        }
    }

    /**
     * Holder for a selectable field type and its label.
     */
    private data class FieldItem(val type: Int, val stringRes: String)

    /**
     * Holder for popup view positioning computed from two corner views.
     */
    private class PopupCoords(topLeft: View, bottomRight: View) {

        /**
         * All values are in screen pixels; gravity stays 0, so showAtLocation treats x and y as
         * absolute screen offsets.
         */
        var gravity: Int = 0
            private set
        var x: Int = 0
            private set
        var y: Int = 0
            private set
        var width: Int = 0
            private set
        var height: Int = 0
            private set

        init {
            val xy = IntArray(2)

            gravity = 0

            topLeft.getLocationOnScreen(xy)
            val viewLeft = xy[0]
            val viewTop = xy[1]

            bottomRight.getLocationOnScreen(xy)

            // The far edge is the bottom-right view's position plus its size. For example,
            // top-left at (0,100) and bottom-right at (300,400) with size 300 by 300 give width
            // 600 and height 600.
            val viewRight = xy[0] + bottomRight.width
            val viewBottom = xy[1] + bottomRight.height

            x = viewLeft
            y = viewTop
            width = viewRight - viewLeft
            height = viewBottom - viewTop
        }
    }

    /**
     * Custom gesture listener doing the following:
     * - responding to double tap -> show popup
     * - responding to long click -> show overflow menu
     */
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // A double tap while a popup is open only closes it; a new popup opens only when none
            // was showing.
            if (dismissPopup()) {
                findTouchedView(rootView, e.x.toInt(), e.y.toInt())?.let {
                    showPopupFor(it)
                }
            }
            // Always returns true, so dispatchTouchEvent consumes the event that completes the
            // double tap.
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // The long press opens the field menu for the nearest configured field under the
            // touch, if there is one.
            findTouchedView(rootView, e.x.toInt(), e.y.toInt())?.let {
                showOverflowMenu(it)
            }
        }
    }

    companion object {
    }
}
