/*
 * Drives the map screen and its helper screens under Robolectric, with native graphics and a fixed
 * phone size. It covers loading a stored measurement and adding points to one by tap, typing and
 * formatting coordinates, sharing the map as an image, the location picker, and centring on a new
 * waypoint. JUnit makes a new instance for each test, so the init block's preferences and storage
 * stats are in place before any activity starts. Helpers hand the app its bound services before a
 * map activity is built. They then pump the main looper while sleeping in real time, so background
 * tile and database work can finish. The waits never fail on their own, so a condition that never
 * holds shows up as the failure of the assertion that follows.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.measure.MeasureActionModeCallback
import app.routes.TrackStorage
import app.routes.WaypointDatabase
import com.miberen.mapapp.layers.NZTopo50MapLayer
import geo.GeoPoint
import model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import stubs.server.StubServers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureAndLocationTest {

    /**
     * Each test gets its own application and data directories from Robolectric, so these fields
     * point at that test's instance.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Runs before every test: the licence counts as accepted and a cache root is set, so a map
     * activity starts without the first-start dialogs. Layer 0 and zoom 12 are the starting map
     * state that the tests compare against.
     */
    init {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        prefs.edit().putBoolean("lic.accepted", true).putString("sdcard.cache.root", app.filesDir.absolutePath)
            .putLong("map.layer.id", 0).putInt("map.lat", -41_290_000).putInt("map.lon", 174_780_000).putInt("map.zoom", 12)
            .commit()
    }

    /**
     * hostServices must run before the activity is built, because the activity binds to the
     * services and reads content providers during setup. The wait ends once a tiled layer exists.
     */
    private fun openMap(): NewZealandFMMapsActivity {
        StartApp.hostServices(app)
        val activity = Robolectric.buildActivity(NewZealandFMMapsActivity::class.java).setup().get()
        waitFor { activity.mapView.tiledMapLayer != null }
        return activity
    }

    /** Runs the main looper (and the map's animation frames) until [condition] holds, at most [tries] × 0.1 s. */
    private fun waitFor(tries: Int = 40, condition: () -> Boolean) {
        // Ends silently after the last try without throwing, so each caller asserts its own
        // condition afterwards.
        for (i in 0 until tries) {
            // idleFor moves the fake clock on 50 ms so timed callbacks such as animation frames
            // fire. The real sleep below gives worker threads wall-clock time, which the fake
            // clock does not advance.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun aStoredMeasurementLoadsBackIntoTheMeasureMode() {
        // Three points give a closed AREA shape. The stored zoom of 14 differs from the preference
        // zoom of 12, so the final zoom check shows that the zoom came from the track.
        val points = listOf(GeoPoint(-41.28, 174.77), GeoPoint(-41.29, 174.79), GeoPoint(-41.30, 174.78))
        val id = TrackStorage.getInstance(app)
            .saveTrack(Track(-1L, "Block", null, 0L, Track.RouteType.AREA.code, -41.29, 174.78, 14, points))
        val activity = openMap()
        activity.gestureHandler!!.startWaypointEditor()
        val measure = activity.gestureHandler!!.waypointEditor!!
        // "Saved measurements" opens the list for a result; the list answers with the chosen one
        val mode = MeasureActionModeCallback::class.java.getDeclaredField("actionMode").let {
            it.isAccessible = true
            it.get(measure) as ActionMode
        }
        measure.onActionItemClicked(mode, mode.menu.findItem(6))
        // Taking the request for a result also checks that the list was started with
        // startActivityForResult and not with a plain start.
        val list = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ShapeGridViewFragmentActivity::class.java.name, list.intent.component!!.className)
        // Answering with the same intent lets Robolectric match the pending request code, so the
        // activity's result handler receives the id of the saved track.
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, Intent().putExtra("measure_info_id", id))

        val overlay = activity.getOverlayManager(-1)!!.getOverlay(26) as CompassOverlay
        // Points and zoom are awaited separately, because loading the points and animating to the
        // stored zoom may finish at different times.
        waitFor { overlay.trackPoints.size == 3 }
        waitFor { activity.mapView.zoomLevel == 14 }
        // Only latitudes are compared, as a list, which also checks that the points keep their
        // stored order.
        assertEquals(points.map { it.latitude }, overlay.trackPoints.map { it.latitude })
        assertEquals(Track.RouteType.AREA, overlay.routeType)
        assertEquals(14, activity.mapView.zoomLevel)
    }

    @Test
    fun aSingleTapOnTheMapAddsAPointInTheMeasureMode() {
        val activity = openMap()
        activity.gestureHandler!!.startWaypointEditor()
        val map = activity.mapView
        // Down and up at the same spot 50 ms apart form one tap, with no movement that could start
        // a pan.
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width / 3f, map.height / 3f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.width / 3f, map.height / 3f, 0))
        // confirmed once no second tap follows
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // Exactly one point shows that the tap was handled once, as a confirmed single tap and not
        // as part of a double tap.
        val overlay = activity.getOverlayManager(-1)!!.getOverlay(26) as CompassOverlay
        assertEquals(1, overlay.trackPoints.size)
    }

    @Test
    fun anglesParseWithTheirHemisphereAndPrintRounded() {
        // a waypoint typed as 0°30'S 0°15'W is stored south and west of 0/0
        val add = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        // "0°30'S" gives 30/60 = 0.5 with the south sign, so -0.5. "-0 15" has a zero degree part,
        // so only the leading minus carries the sign: 15/60 = 0.25, giving -0.25.
        add.findViewById<EditText>(R.id.et_wp_lat).setText("0°30'S")
        add.findViewById<EditText>(R.id.et_wp_lon).setText("-0 15")
        add.findViewById<View>(R.id.bt_wp_save).performClick()
        waitFor { add.isFinishing }
        // Saving finishes this screen and starts the map with the new ids. single() also fails if
        // more than one waypoint was created.
        val wpId = shadowOf(add).nextStartedActivity.getLongArrayExtra("wps_ids")!!.single()
        val wp = WaypointDatabase.getInstance(app).findByIds(longArrayOf(wpId))!!.single()
        assertEquals(-0.5, wp.latitude, 1e-9)
        assertEquals(-0.25, wp.longitude, 1e-9)

        // rounding carries whole minutes: -41.999999 is 42°S, -41.99933 keeps its minutes
        val dms = CoordFormatFactory.createFormatter(app, "pref_def_coords_latlon.dms", "epsg:4326")
        val dm = CoordFormatFactory.createFormatter(app, "pref_def_coords_latlon.dm", "epsg:4326")
        // With DMS, 0.999999° is 59.9964″ of the last minute, which rounds to 60.00″. That must
        // carry into 42°00'00.00" and never print 60 seconds. substringBefore keeps only the
        // latitude part.
        assertEquals("42°00'00.00\"S", dms.formatLatLon(-41.999999, 174.5).substringBefore(' '))
        assertEquals("42°0.000'S", dm.formatLatLon(-41.999999, 174.5).substringBefore(' '))
        // 0.99933 × 60 = 59.9598 minutes, which rounds to 59.960 and stays below the carry.
        assertEquals("41°59.960'S", dm.formatLatLon(-41.99933, 174.5).substringBefore(' '))
    }

    @Test
    fun shareSendsAnImageOfTheMapWithTheCentresCoordinates() {
        val port = StubServers.start()
        // Points the map server setting at the stub before the activity reads it. commit makes the
        // write synchronous.
        prefs.edit().putString(EndpointConfig.PREF_BASE, "http://127.0.0.1:$port/maps_web/json/").commit()
        val activity = openMap()
        val root = activity.window.decorView
        val frame = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Each draw lets the map request tiles, and StartApp.idle lets the downloads land, so the
        // shared picture has tiles in it.
        repeat(10) {
            root.draw(Canvas(frame))
            StartApp.idle()
        }
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(323, 0)

        // The chooser wraps the real send intent under EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val center = activity.mapView.getMapCenter(null)
        val coords = CoordFormatFactory.getFormatter(app).formatLatLon(center.latitude, center.longitude)
        assertEquals(app.getString(R.string.center) + ", " + coords, send.getStringExtra(Intent.EXTRA_SUBJECT))
        // the image is the map as it shows: its size, with tiles drawn on the background
        val image = BitmapFactory.decodeFile(File(app.cacheDir, "print.png").path)
        assertEquals(activity.mapView.width, image.width)
        assertEquals(activity.mapView.height, image.height)
        // Every fourth pixel of the middle row is sampled. More than two distinct colours means
        // more than a plain background and a single colour was drawn.
        val colours = (0 until image.width step 4).map { image.getPixel(it, image.height / 2) }.toSet()
        assertTrue(colours.size > 2)
    }

    @Test
    fun theLocationPickerStartedWithALayerAndACentreReturnsThePickedLocation() {
        StartApp.hostServices(app)
        val start = GeoPoint(-43.53, 172.63)
        val intent = Intent(app, SelectLocationFromMapActivity::class.java)
            .putExtra("layerId", 0L).putExtra("init_center", start)
        val activity = Robolectric.buildActivity(SelectLocationFromMapActivity::class.java, intent).setup().get()
        val map = (activity.supportFragmentManager.findFragmentById(R.id.mapview) as TileMapFragment).mapView
        // The fragment's map view only has a size after layout, and the centre checks below depend
        // on that size.
        waitFor { map.width > 0 }
        assertTrue(map.tiledMapLayer is NZTopo50MapLayer)
        assertEquals(start.latitude, map.getMapCenter(null).latitude, 1e-4)
        // The intent carries no zoom, so 12 is the picker's own starting zoom.
        assertEquals(12, map.zoomLevel)

        // the user drags the map to the place, then confirms
        drag(map, map.width / 2f, map.height / 2f, map.width / 4f, map.height / 2f)
        val picked = map.getMapCenter(null)
        assertNotEquals(start.longitude, picked.longitude, 1e-4)
        activity.findViewById<View>(R.id.fab_confirm).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result must be the map centre at the moment of confirming, to within 1e-9.
        val location = shadowOf(activity).resultIntent.getParcelableExtra<GeoPoint>("location")!!
        assertEquals(picked.latitude, location.latitude, 1e-9)
        assertEquals(picked.longitude, location.longitude, 1e-9)
    }

    /**
     * Sends down, ten moves along a straight line, then up, all with synthetic times. At i = 5, f
     * = 0.5 and the pointer is halfway. The final idle runs any scrolling the gesture queued.
     */
    private fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..10) {
            val f = i / 10f
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun goToCoordinatesCentresTheMapOnTheWaypointKeepingItsZoom() {
        StartApp.hostServices(app)
        // The controller is kept so that a new intent can later be delivered to this same
        // activity.
        val controller = Robolectric.buildActivity(NewZealandFMMapsActivity::class.java).setup()
        val activity = controller.get()
        waitFor { activity.mapView.tiledMapLayer != null }
        activity.mapView.zoomTo(12)
        waitFor { activity.mapView.zoomLevel == 12 }
        // The zoom is read back after the animation, since that is the value that must survive the
        // jump to the waypoint.
        val zoom = activity.mapView.zoomLevel

        val add = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java).setup().get()
        add.findViewById<EditText>(R.id.et_wp_name).setText("Hut")
        add.findViewById<EditText>(R.id.et_wp_lat).setText("-43.53")
        add.findViewById<EditText>(R.id.et_wp_lon).setText("172.63")
        add.findViewById<View>(R.id.bt_wp_save).performClick()
        waitFor { add.isFinishing }
        // the map screen behind it gets the waypoint to show
        controller.newIntent(shadowOf(add).nextStartedActivity)
        // Waits until the centre reaches -43.53, meaning the animation to the waypoint has at
        // least arrived.
        waitFor { Math.abs(activity.mapView.getMapCenter(null).latitude + 43.53) < 1e-4 }
        // Ten unconditional rounds, about 1 s, let any animation still running settle before the
        // final checks.
        waitFor(10) { false }

        assertEquals(-43.53, activity.mapView.getMapCenter(null).latitude, 1e-4)
        assertEquals(172.63, activity.mapView.getMapCenter(null).longitude, 1e-4)
        assertEquals(zoom, activity.mapView.zoomLevel)
    }
}
