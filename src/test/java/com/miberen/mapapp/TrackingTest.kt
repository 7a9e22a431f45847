/*
 * Tests live tracking, shortcuts, export, the trip screen and launching with a track under
 * Robolectric. Each setUp binds a real TrackingService: its TrackingControl binder is both
 * registered with the app and kept in ctrl, so the test and the activities drive the same service.
 * Fixes go through the shadow LocationManager 10 s apart and the main looper is idled after each
 * one, so the service's listeners run before the next step. Paid features are turned on through a
 * reflected flag, and @After clears it, because it is static and outlives each test. The database
 * singletons are released before each test, so every test starts from an empty database.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.preference.PreferenceManager
import app.export.GpxImporter
import app.export.KmlImporter
import app.export.TrackCollector
import app.routes.AppDatabase
import app.routes.WaypointDatabase
import app.waypoint.ui.DbItemActionsFragment
import app.waypoint.ui.WaypointPickerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class TrackingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Its shadow is what simulateLocation feeds, and the tracking service listens to it.
     */
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private lateinit var ctrl: TrackingService.TrackingControl
    /**
     * Starts at wall-clock time and grows 10 s with each fix, so the fixes arrive strictly in time
     * order.
     */
    private var fixTime = System.currentTimeMillis()

    @Before
    fun setUp() {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        prefs.edit().putBoolean("lic.accepted", true).putString("sdcard.cache.root", app.filesDir.absolutePath).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Releasing the singletons makes them reopen in this test's data directory and not in an
        // earlier test's.
        AppDatabase.release()
        WaypointDatabase.release()
        // as the system does, binding to the tracking service hands its binder to the app
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        // The service's binder is the control object itself, which the cast depends on.
        ctrl = service.onBind(Intent()) as TrackingService.TrackingControl
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), ctrl)
    }

    /** Only a test makes the app paid: it sets the licence check's own result. */
    private fun setPaid(paid: Boolean) =
        MapAppUtils::class.java.getDeclaredField("licensed").apply { isAccessible = true }.setBoolean(MapAppUtils, paid)

    @After
    fun unpaid() = setPaid(false)

    /** A GPS fix from the device's location manager, 10 s after the one before. */
    private fun fix(lat: Double, lon: Double): Location {
        fixTime += 10_000
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            time = fixTime
            elapsedRealtimeNanos = fixTime * 1_000_000
        }
        shadowOf(locationManager).simulateLocation(loc)
        // Idling delivers the fix to the listeners before the caller continues.
        idle()
        return loc
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Waits up to 100 rounds of idle plus 50 ms for a tiled layer. It then returns even if none
     * appeared.
     */
    private fun openMap(intent: Intent? = null): NewZealandFMMapsActivity {
        val activity = Robolectric.buildActivity(NewZealandFMMapsActivity::class.java, intent).setup().get()
        for (i in 0 until 100) {
            idle()
            if (activity.mapView.tiledMapLayer != null) break
            Thread.sleep(50)
        }
        return activity
    }

    /** The shown text view that says [text]. */
    private fun label(v: android.view.View, text: String): android.view.View? = when {
        v is android.widget.TextView && v.text.toString() == text -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { label(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * The shortcut screen only passes the action on and finishes, which the isFinishing assertion
     * relies on.
     */
    private fun shortcut() {
        val intent = Intent("com.miberen.mapapp.ts_start_trackrecord").setClass(app, ShortCutActionDelegateActivity::class.java)
        val activity = Robolectric.buildActivity(ShortCutActionDelegateActivity::class.java, intent).setup().get()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theShortcutIsRefusedUnpaidAndRecordsWhenPaid() {
        ctrl.startLocationUpdates()
        // This fix arrives before recording starts, so it is not stored. Only the two fixes after
        // the paid shortcut are, which gives 2 points.
        fix(-43.5300, 172.6300)
        shortcut()
        // Unpaid, the shortcut must set none of the state bits under mask 384. When paid, all of
        // them must be set.
        assertEquals(0, ctrl.getTrackingState() and 384)

        setPaid(true)
        shortcut()
        assertEquals(384, ctrl.getTrackingState() and 384)
        fix(-43.5310, 172.6300)
        fix(-43.5320, 172.6310)
        val db = AppDatabase.getInstance(app)
        assertEquals(2, db.getTrackPoints(AppDatabase.LIVE_TRACK_ID)!!.size)
        // the trip's distance starts at the first recorded fix, as the stored track does
        assertEquals(db.getLiveTrack()!!.length, ctrl.getRecordedDistance().toDouble(), 0.5)
    }

    @Test
    fun aTwoSegmentTrackExportsBothSegments() {
        setPaid(true)
        // The recording here is started straight through the binder, not through a screen.
        ctrl.startTrackRecording()
        fix(-43.5300, 172.6300)
        fix(-43.5310, 172.6300)
        ctrl.pauseTrackRecording()
        ctrl.resumeTrackRecording()
        fix(-43.5400, 172.6400)
        fix(-43.5410, 172.6410)
        fix(-43.5420, 172.6420)
        // Fixes in the two legs are 2 and 3, so the exported file must have segments of sizes [2,
        // 3] in that order.
        ctrl.stopTrackRecording()
        val db = AppDatabase.getInstance(app)
        // Saving copies the live track into a stored track and returns the id that the export
        // uses.
        val id = db.saveTrack(AppDatabase.LIVE_TRACK_ID)

        // as the track sheet's "Share as GPX" and "Share as KML" write it
        for ((kml, importer) in listOf(false to GpxImporter(false), true to KmlImporter())) {
            // The same exporter runs once as GPX and once as KML. Each file is parsed back by the
            // matching importer, so a lost segment break or point would show up.
            val file = DbItemActionsFragment.exportFile(app, 2, longArrayOf(id), emptyList(), kml)!!
            val collector = TrackCollector()
            importer.parse(app, collector, android.net.Uri.fromFile(file), null)
            assertEquals(file.name, listOf(2, 3), collector.tracks.single().segments.map { it.points.size })
            // the tracks' accuracy and speed arrays refer to a declared schema
            if (kml) assertTrue(file.readText().contains("<Schema id=\"schema\">"))
        }
    }

    @Test
    fun savingATrackOpensWhatTheSettingSays() {
        // The setting must be committed before the map starts, because the save flow reads it when
        // saving.
        prefs.edit().putString("pkey_wf_track_save", "pref_wf_show_details").commit()
        setPaid(true)
        val activity = openMap()
        shadowOf(activity).clickMenuItem(160901)
        idle()
        val live = activity.getOverlayManager(-1)!!.getOverlay(5)!!
        // Waits up to 100 × 20 ms for the overlay's data. A fix that arrives before loading
        // finishes could be missed as the start point.
        repeat(100) { if (!(live as AbstractTileOverlay).isDataLoaded()) Thread.sleep(20) }
        val first = fix(-43.5300, 172.6300)
        fix(-43.5310, 172.6300)
        // the live track starts at the first recorded fix
        val start = LiveTrackOverlay::class.java.getDeclaredField("startPoint").apply { isAccessible = true }.get(live) as geo.GeoPoint
        assertEquals(first.latitude, start.latitude, 1e-9)

        shadowOf(activity).clickMenuItem(160905)
        idle()
        // The save confirmation is found as the topmost window's button with the save-track title
        // text, then clicked as a user would.
        StartApp.click(StartApp.find(StartApp.root(activity), app.getString(AppResourceIdsE.saveTrackTitle)))
        var next: Intent? = null
        for (i in 0 until 100) {
            idle()
            next = shadowOf(activity).nextStartedActivity
            if (next != null) break
            Thread.sleep(20)
        }
        assertEquals(TrackDetailsFragmentActivity::class.java.name, next!!.component!!.className)
        // The only stored track must be the one the details screen opens.
        assertEquals(AppDatabase.getInstance(app).getTracks().single().id, next.getLongExtra("trackId", -1))
    }

    @Test
    fun aPausedRecordingCountsOnlyItsRecordedLegs() {
        setPaid(true)
        // Only the fixes while recording count: a→b is 0.003° of latitude, about 334 m. The paused
        // fix at -43.5360 and the step from b to c are left out.
        ctrl.startTrackRecording()
        val a = fix(-43.5300, 172.6300)
        val b = fix(-43.5330, 172.6300)
        ctrl.pauseTrackRecording()
        fix(-43.5360, 172.6300)
        ctrl.resumeTrackRecording()
        // resumed where it was paused: the first fix is within the jitter step, yet starts the next leg
        val c = fix(-43.53604, 172.6300)
        val d = fix(-43.5390, 172.6330)
        val legs = a.distanceTo(b) + c.distanceTo(d)
        assertEquals(legs.toDouble(), ctrl.getRecordedDistance().toDouble(), 0.5)
        // The service's distance and the stored live track's length must agree on the same sum,
        // within 0.5 m.
        assertEquals(legs.toDouble(), AppDatabase.getInstance(app).getLiveTrack()!!.length, 0.5)
    }

    @Test
    fun aWaypointAddedWhileFollowingIsStoredAndAPickedOneIsGuidedTo() {
        setPaid(true)
        val activity = openMap()
        ctrl.startTrackRecording()
        fix(-43.5300, 172.6300)
        fix(-43.5310, 172.6300)
        shadowOf(activity).clickMenuItem(35)
        idle()
        // the waypoint is stored at the fix; the track and the guidance are left alone
        assertEquals(1L, WaypointDatabase.getInstance(app).countWaypoints())
        assertEquals(2, AppDatabase.getInstance(app).getTrackPoints(AppDatabase.LIVE_TRACK_ID)!!.size)
        // Bit 1024 of the state must stay clear until a destination is picked below.
        assertEquals(0, ctrl.getTrackingState() and 1024)

        // route guidance to a waypoint picked from the list
        WaypointDatabase.getInstance(app).saveWaypoint(model.Waypoint("Kelburn Hut", -43.5431, 172.6300, 0L))
        shadowOf(activity).clickMenuItem(160914)
        idle()
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<WaypointPickerFragment>().single()
        val rows = picker.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(ResourceIds.recyclerView)
        // Waits up to 100 rounds for the list to get its adapter, idling only while it is missing.
        repeat(100) { if (rows.adapter == null) { Thread.sleep(20); idle() } }
        // the row of Kelburn Hut is tapped
        @Suppress("UNCHECKED_CAST")
        val adapter = rows.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        (0 until adapter.itemCount).map { adapter.createViewHolder(rows, 0).also { h -> adapter.bindViewHolder(h, it) }.itemView }
            .first { label(it, "Kelburn Hut") != null }.performClick()
        idle()
        assertEquals(1024, ctrl.getTrackingState() and 1024)
        // Kelburn Hut lies 1.35 km south of the fix
        assertEquals(1345.0, ctrl.getDestinationDistance(), 10.0)
        assertEquals(2, AppDatabase.getInstance(app).getTrackPoints(AppDatabase.LIVE_TRACK_ID)!!.size)
    }

    @Test
    fun theTripMastersLongPressReplacesAFieldAndItsMenuResetsTheTrip() {
        ctrl.startLocationUpdates()
        fix(-43.5300, 172.6300)
        fix(-43.5400, 172.6300)
        val activity = Robolectric.buildActivity(TripMasterActivity::class.java).setup().get()
        idle()
        // a long press on the label of the distance field offers to replace that field
        val distance = label(activity.window.decorView, app.getString(R.string.distance))!!
        // the field's value shows at its full 20sp where it fits
        val value = (distance.parent as android.view.ViewGroup).getChildAt(1) as android.widget.TextView
        // 20sp in pixels is 20 × scaledDensity. At xhdpi with font scale 1 that is 20 × 2 = 40 px.
        assertEquals(20 * app.resources.displayMetrics.scaledDensity, value.textSize, 0.5f)
        val at = IntArray(2).also { distance.getLocationOnScreen(it) }
        val now = android.os.SystemClock.uptimeMillis()
        // Only a down event is sent. Holding the fake clock for 1 s past it lets the long-press
        // fire.
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at[0] + 5f, at[1] + 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val menu = shadowOf(app).latestPopupWindow.contentView as android.widget.ListView
        // The first item of the long-press popup is chosen.
        menu.performItemClick(null, 0, 0)
        idle()
        val chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(app.getString(R.string.replaceFieldTitle, app.getString(R.string.distance)), shadowOf(chooser).title)
        val elapsed = app.getString(res.AppStrings.elapsedTime)
        // The chooser's position is looked up by the item's text, so the click does not depend on
        // the list order.
        chooser.listView.performItemClick(null, (0 until chooser.listView.count).first { chooser.listView.adapter.getItem(it) == elapsed }, 0)
        idle()
        assertNotNull(label(activity.window.decorView, elapsed))
        // After replacing, the distance label no longer appears anywhere on the screen.
        assertEquals(null, label(activity.window.decorView, app.getString(R.string.distance)))

        // "Reset trip" resets the trip values chosen
        shadowOf(activity).clickMenuItem(404)
        idle()
        val reset = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Every item in the reset list is clicked, so all trip values are chosen before
        // confirming.
        for (i in 0 until reset.listView.adapter.count) reset.listView.performItemClick(null, i, 0)
        reset.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The two fixes put distance on the odometer, so 0 shows that the reset cleared it.
        assertEquals(0.0, ctrl.getOdometer(), 0.0)
    }

    @Test
    fun aLaunchedTrackIsFramedAndItsSheetOpens() {
        val db = AppDatabase.getInstance(app)
        // Longitude is latitude + 216.1, so the points are at (-43.50, 172.60) and (-43.52,
        // 172.58), and the bounds centre is (-43.51, 172.59).
        for (lat in listOf(-43.50, -43.52)) db.addTrackPoint(7, Location("gps").apply { latitude = lat; longitude = lat + 216.1 })
        val intent = Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.view.track").putExtra("trackIds", longArrayOf(7))
        val activity = openMap(intent)
        val map = activity.mapView
        // Up to 20 rounds of StartApp.idle, each about 1 s, until the map has moved to the track.
        for (i in 0 until 20) {
            StartApp.idle()
            if (Math.abs(map.getMapCenter(null).latitude + 43.51) < 0.001) break
        }
        val center = map.getMapCenter(null)
        assertEquals(-43.51, center.latitude, 0.001)
        assertEquals(172.59, center.longitude, 0.001)
        assertTrue(map.zoomLevel >= 12)

        // a tap on the track opens its sheet
        val bitmap = android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888)
        // The host draws no frames, so one is drawn before the tap.
        map.draw(android.graphics.Canvas(bitmap))
        val now = android.os.SystemClock.uptimeMillis()
        // (the map screen's handler of map touches, as the map view hands them on)
        activity.onMapTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, map.width / 2f, map.height / 2f, 0))
        StartApp.idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<app.featureinfo.TrackDetailFragment>().single()
        assertTrue(sheet.requireView().findViewById<android.widget.TextView>(R.id.tvDistance).text.isNotBlank())
        // its "hide" takes the track off the map and closes the sheet
        sheet.requireView().findViewById<android.view.View>(R.id.btnHide).performClick()
        StartApp.idle()
        // Hiding must leave the overlay with no track ids at all.
        assertEquals(emptyList<Long>(), activity.getOverlayManager(-1)!!.getTrackOverlay()!!.getTrackIdList())
        assertTrue(activity.supportFragmentManager.fragments.none { it is app.featureinfo.TrackDetailFragment })
    }
}
