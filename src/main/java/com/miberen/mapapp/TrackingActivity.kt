/*
 * Base activity that holds a TrackingControl handle supplied by setTrackingService and turns the
 * current tracking state flags into recording and guidance menu items. onOptionsItemSelected maps
 * the item ids built here to calls on that handle, to dialogs or to location pickers. Permission
 * results with codes 18 to 21 start a service action once fine location is granted. Saving runs in
 * two steps: showStopDialog stops recording and shows a dialog with action 35884, and when
 * onActivityResult2 receives that code, showSavedMessage writes the track on the IO dispatcher and
 * passes the new id to the service. Most service calls go through null-safe calls, so they do
 * nothing while no handle is set.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.RemoteException
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import app.routes.AppDatabase
import res.AppStrings as ResIds
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.util.LocationProvider
import app.util.MenuFlags
import app.util.PermissionUtils
import app.util.ResultHandler
import app.waypoint.ui.MessageDialog
import app.waypoint.ui.NavWarningDialog
import app.waypoint.ui.OrderLocationDialog
import app.waypoint.ui.WaypointPickerFragment

import com.miberen.mapapp.wizard.RationaleHandler

import dialogs.StopLocationsDialog
import model.Waypoint as WayPoint
import res.AppStrings
import com.miberen.mapapp.AppStore as ReleaseConstants
import com.miberen.mapapp.AppStoreType as StoreType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base class for activities that work with the tracking service.
 */
abstract class TrackingActivity : AppCompatActivity(), MessageDialog.DialogListener,
    ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Stays null until setTrackingService is called; the null-safe calls below skip their service
     * action while it is null.
     */
    private var trackingService: TrackingService.TrackingControl? = null

    /**
     * Set by buildOptionsMenu only when the tracking items were added; subclasses read it through
     * getSubMenu.
     */
    private var subMenu: SubMenu? = null

    /**
     * The database instance is fetched on first use, with the application context rather than the
     * activity.
     */
    protected val database by lazy {
        AppDatabase.getInstance(applicationContext)
    }

    /**
     * This wrapper and the next two each make one stop call on the service and log a
     * RemoteException instead of throwing it; with no service they do nothing.
     */
    private fun resumeTracking() {
        try {
            trackingService?.stopGoto()
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
    }

    private fun stopTracking() {
        try {
            trackingService?.stopTrackFollowing()
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
    }

    private fun pauseTracking() {
        try {
            trackingService?.stopRouteFollowing()
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Starts a new recording through TrackRouteOps with the given name, activity, description and
     * colour.
     */
    private fun logRouteEvent(name: String, activity: String, desc: String, color: Long) {
        TrackRouteOps.startRecording(this, name, activity, desc, color)
    }

    /**
     * Hands the possibly null service to TrackRouteOps to write the track to a file; binder
     * failures are logged.
     */
    private fun exportTrack() {
        try {
            TrackRouteOps.saveTrackToFile(this, trackingService)
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Builds the guidance sub-menu.
     *
     * @param menu The `Menu` used as the parent for the created `MenuItems`.
     * @param trackingState The current tracking state as flag field.
     * @return The created sub-menu.
     */
    protected fun buildTrackingSubMenu(menu: Menu, trackingState: Int): SubMenu {
        // The three flag tests are independent, so any mix of them can be true. Each one decides
        // whether its entry is shown checked, where selecting it stops that guidance, or
        // unchecked, where selecting it starts it.
        val isRecording = MenuFlags.hasFlag(trackingState, 528)
        val isPaused = MenuFlags.hasFlag(trackingState, 1056)
        val isStopped = MenuFlags.hasFlag(trackingState, 2112)

        val subMenu = menu.addSubMenu(AppResourceIdsE.guidanceMenuTitle)
        var checkedItemsCount = 0
        // Group 12 is made checkable but not exclusive, so it has no radio-button behaviour and
        // several entries can show as checked together.
        menu.setGroupCheckable(12, true, false)

        if (isRecording) {
            subMenu.add(12, 160910, 0, AppResourceIdsE.gotoLabel).apply {
                setIcon(TextStyleResolver.getTitleRes(trackingState))
                isCheckable = true
                isChecked = true
            }
            checkedItemsCount++
        } else {
            subMenu.add(12, 160911, 0, AppResourceIdsE.gotoLabel).apply {
                setIcon(TextStyleResolver.getTitleRes(trackingState))
                isCheckable = true
                isChecked = false
                // Starting goto is disabled while the paused flag is set; the route entry below is
                // disabled in the same way while the recording flag is set.
                isEnabled = !isPaused
            }
        }

        if (isPaused) {
            subMenu.add(12, 160912, 0, ResIds.trackLabel).apply {
                setIcon(TextStyleResolver.getColorRes(trackingState))
                isCheckable = true
                isChecked = true
            }
            checkedItemsCount++
        } else {
            subMenu.add(12, 160914, 0, AppResourceIdsE.routeGuidanceLabel).apply {
                setIcon(TextStyleResolver.getColorRes(trackingState))
                isCheckable = true
                isChecked = false
                isEnabled = !isRecording
            }
        }

        // The third entry exists only while its flag is set, as a checked entry that stops track
        // following; there is no unchecked start entry for it.
        if (isStopped) {
            subMenu.add(12, 160915, 0, ResIds.trackLabel).apply {
                setIcon(TextStyleResolver.getIconRes(trackingState))
                isCheckable = true
                isChecked = true
            }
            checkedItemsCount++
        }

        // more than one active entry: offer stopping all of them at once
        if (checkedItemsCount > 1) {
            // For example, with both the recording and stopped flags set the count reaches 2, so
            // this item (160916) is added and ends all guidance through TrackRouteOps.
            subMenu.add(12, 160916, 0, AppResourceIdsE.stopAllLabel).apply {
                setIcon(MapAppDrawableIds.icStop)
            }
        }

        // The sub-menu's own item always sits in the action bar, with an icon chosen from the same
        // state value.
        subMenu.item.apply {
            setIcon(TextStyleResolver.getLabelRes(trackingState))
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        return subMenu
    }

    /**
     * Add the menu items for the track feature. Additional menu items depend on the current state like "is tracking
     * running".
     *
     * @param menu The `Menu` used as the parent for the created `MenuItems`.
     * @param trackingState The current tracking state as flag field.
     */
    private fun addTrackingMenuItems(menu: Menu, trackingState: Int) {
        // Without flag 384 there is a single item, 160901, handled by toggleRecording. With it
        // there is a sub-menu with pause (160906) when flag 256 is set, otherwise resume (160904),
        // and always stop (160905).
        if (!MenuFlags.hasFlag(trackingState, 384)) {
            menu.add(0, 160901, 0, AppResourceIdsE.trackRecordingLabel).apply {
                setIcon(TextStyleResolver.getDescriptionRes(applicationContext, trackingState))
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        } else {
            val sub = menu.addSubMenu(0, 160902, 0, AppResourceIdsE.trackRecordingLabel)
            if (MenuFlags.hasFlag(trackingState, 256)) {
                sub.add(0, 160906, 0, AppResourceIdsE.pauseLabel).apply {
                    setIcon(MapAppDrawableIds.icPause)
                }
            } else {
                sub.add(0, 160904, 0, AppResourceIdsE.resumeLabel).apply {
                    setIcon(MapAppDrawableIds.icResume)
                }
            }

            sub.add(0, 160905, 0, AppResourceIdsE.stopLabel).apply {
                setIcon(MapAppDrawableIds.icStop)
            }
            sub.item.apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setIcon(TextStyleResolver.getDescriptionRes(applicationContext, trackingState))
            }
        }
    }

    /**
     * Subclasses may override this; the base version only shows a fixed short toast.
     */
    open fun showNotImplemented(menuId: Long) {
        Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show()
    }

    /**
     * Stops the track recording and shows a confirmation dialog.
     */
    fun showStopDialog() {
        try {
            // Recording is stopped before the dialog appears, so cancelling the dialog does not
            // resume it.
            trackingService?.stopTrackRecording()
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
        val dlg = MessageDialog()
        val extras = Bundle().apply {
            putString("title", getString(AppResourceIdsE.saveTrackTitle))
            putString("msg", getString(AppResourceIdsE.saveTrackMessage))
            putString("bt.pos.txt", getString(AppResourceIdsE.saveTrackTitle))
            // onActivityResult2 answers this code by calling showSavedMessage.
            putInt("action", 35884)
        }
        dlg.arguments = extras
        FragmentNavigator.show(this, dlg)
    }

    private fun showSavedMessage() {
        CoroutineScope(Dispatchers.Main).launch {
            val trackId = withContext(Dispatchers.IO) {
                // saveTrack runs on the IO dispatcher, and the coroutine then continues on Main to
                // show the toast.
                database.saveTrack(64558L)
            }
            Toast.makeText(this@TrackingActivity, AppResourceIdsE.trackSavedMessage, Toast.LENGTH_SHORT).show()
            // The toast shows in every case, but a returned id of -1 skips the service
            // notification.
            if (trackId != -1L) trackingService?.onTrackSaved(trackId)
        }
    }

    fun addWayPoint(wayPoint: WayPoint) {
        trackingService?.also {
            TrackRouteOps.addWayPointToTrack(this, it, wayPoint)
        }
    }

    /**
     * Stops the current recording and then starts a new one with the given details. Nothing
     * happens without a service, and a RemoteException from the stop call skips the start.
     */
    fun restartTrackWithName(name: String, activity: String, desc: String, color: Long) {
        trackingService?.also {
            try {
                it.stopTrackRecording()
                logRouteEvent(name, activity, desc, color)
            } catch (e: RemoteException) {
                ErrorLogger.log(e)
            }
        }
    }

    protected fun getSubMenu() = this.subMenu

    fun getTrackingService() = this.trackingService

    fun setTrackingService(ts: TrackingService.TrackingControl?) {
        this.trackingService = ts
    }

    protected fun showStopLocations() {
        // The dialog opens only when the service returns a non-null, non-empty list.
        trackingService?.getStopLocations()?.takeIf { it.isNotEmpty() }?.also { stopLocations ->
            val dlg = StopLocationsDialog()
            // The service and locations are set on StopLocationsDialog's companion object, not on
            // the dlg instance.
            StopLocationsDialog.also {
                it.setTrackingService(trackingService)
                it.setLocations(stopLocations)
            }
            FragmentNavigator.showWithTag(this, dlg, "stopLocsDlg")
        }
    }

    protected fun showNavWarning() {
        // check if the user wants to see this again
        if (NavWarningDialog.shouldShow(this, "nav_warn_show")) {
            val dlg = NavWarningDialog()
            val extras = Bundle().also {
                it.putString("title", getString(AppStrings.navWarningTitle))
                it.putCharSequence("msg_cs", getText(ResIds.navWarningMessage))
                it.putBoolean("res.cb.state", false)
                it.putString("pref_key", "nav_warn_show")
            }
            dlg.arguments = extras
            FragmentNavigator.show(this, dlg)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // These ids match the ones built in addTrackingMenuItems and buildTrackingSubMenu; any
        // other id goes to the superclass.
        when (item.itemId) {
            160901 -> {
                toggleRecording()
                return true
            }
            160904 -> {
                trackingService?.resumeTrackRecording()
                return true
            }
            160905 -> {
                showStopDialog()
                return true
            }
            160906 -> {
                trackingService?.pauseTrackRecording()
                return true
            }
            160910 -> {
                resumeTracking()
                return true
            }
            160911 -> {
                // When canUseLocation returns false, the item is still reported as handled but
                // nothing is opened.
                if (TrackRouteOps.canUseLocation(this).not()) {
                    return true
                }
                val lastLoc = LocationProvider.getLastKnownLocation(this)
                OrderLocationDialog().also {
                    // With no last known location, the dialog opens without arguments.
                    if (lastLoc != null) {
                        it.arguments = Bundle().apply {
                            putParcelable("orderLoc", lastLoc)
                        }
                    }
                    FragmentNavigator.show(this, it)
                }
                return true
            }
            160912 -> {
                pauseTracking()
                return true
            }
            160914 -> {
                if (TrackRouteOps.canUseLocation(this).not()) {
                    return true
                }
                val fragment = WaypointPickerFragment()
                val lastLoc = LocationProvider.getLastKnownLocation(this)
                if (lastLoc != null) {
                    fragment.arguments = Bundle().apply {
                        putParcelable("orderLoc", lastLoc)
                    }
                }
                FragmentNavigator.show(this, fragment)
                return true
            }
            160915 -> {
                stopTracking()
                return true
            }
            160916 -> {
                TrackRouteOps.stopAllGuidance(trackingService)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Results that RationaleHandler handles go no further.
        if (RationaleHandler.handleResult(this, requestCode)) {
            return
        }

        /*
         * If the request is cancelled, the result arrays are empty.
         */
        if (!grantResults.isNotEmpty()) {
            return
        }
        when (requestCode) {
            // Each of codes 18 to 21 starts its service action only when ACCESS_FINE_LOCATION was
            // granted. Code 21 also needs a selected track id other than -1, and code 19 needs a
            // pending waypoint.
            18 -> {
                if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    trackingService?.startTrackRecording()
                }
            }
            20 -> {
                if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    trackingService?.startLocationUpdates()
                }
            }
            21 -> {
                if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    val trackId = TrackRouteOps.getSelectedTrackId()
                    if (trackId != -1L) {
                        trackingService?.startTrackFollowing(trackId)
                    }
                }
            }
            19 -> {
                if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    TrackingActions.getPendingWayPoint()?.also {
                        trackingService?.startGoto(it.latitude, it.longitude, it.name, it.id)
                    }
                }
            }
            else -> {
                // Other codes are forwarded only when the first result is a grant and the code is
                // not 2400.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode != 2400) {
                    ResultHandler.onPermissionResult(this, requestCode, permissions, grantResults)
                }
            }
        }
    }

    override fun onDialogButton(dialogAction: Int) {
        // no-op
    }

    override fun onDialogItem(dialogAction: Int) {
        // no-op
    }

    override fun onActivityResult2(requestCode: Int, data: Intent?) {
        when (requestCode) {
            // Any of these four request codes restarts location updates on the service.
            23169, 23170, 236575, 5675345 -> trackingService?.startLocationUpdates()
            35884 -> showSavedMessage()
        }
    }

    override fun onResultCancelled(requestCode: Int, data: Intent?) {
        // no-op
    }

    companion object

    /**
     * Build the options menu (that may contain also the tracking settings sub-menu.)
     *
     * @param menu The `Menu` used as the parent for the created `MenuItems`.
     * @param trackState The current track state as flag field.
     * @return `true` if the tracking items were added, `false` otherwise.
     */
    protected fun buildOptionsMenu(menu: Menu, trackState: Int): Boolean {
        val hasGps = MapAppUtils.hasGpsFeature(this)
        // Store builds of type AMAZON on a device without the GPS feature get no tracking items,
        // and subMenu keeps its old value.
        if ((ReleaseConstants.getStoreType() == StoreType.AMAZON) && !hasGps) {
            return false
        }
        addTrackingMenuItems(menu, trackState)
        subMenu = buildTrackingSubMenu(menu, trackState)
        return true
    }

    /**
     * Pauses a running recording, otherwise hands over to [exportTrack].
     */
    protected fun toggleRecording() {
        // With no service the state is 0, so the flag test fails and exportTrack runs.
        val state = trackingService?.getTrackingState() ?: 0
        if (MenuFlags.hasFlag(state, 256)) {
            trackingService?.pauseTrackRecording()
        } else {
            exportTrack()
        }
    }
}
