/*
 * Robolectric tests that start the map activity on a fixed phone-sized screen with native graphics
 * and check what it shows. They cover the stored layer and its area, tiles fetched from a local
 * stub server into the cache, zoom and D-pad panning, the default layer list and its coverage, and
 * how Back steps through the drawer, the tutorial, the layer tabs and then the activity. The init
 * block writes storage stats and preferences before any activity is built. Most tests call openMap
 * first, which polls the main looper until the map view has a tiled layer; frames and findList are
 * used after that.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.KeyEvent
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.preference.PreferenceManager
import app.routes.LayerManager
import com.miberen.mapapp.layers.NZTopo50MapLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import geo.GeoPoint
import stubs.server.StubServers
import java.io.File
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {

    /**
     * The tests write their setup values into these default preferences before openMap, so the
     * activity reads them when it is created.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    init {
        // Registers block counts for the files directory with the StatFs shadow, so StatFs queries
        // on that directory report these figures.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        // commit writes synchronously, so both values are stored before any activity reads them;
        // the tile-cache check in the tile test relies on this cache root.
        prefs.edit().putBoolean("lic.accepted", true).putString("sdcard.cache.root", app.filesDir.absolutePath).commit()
    }

    private fun openMap(): NewZealandFMMapsActivity {
        StartApp.hostServices(app)
        val activity = Robolectric.buildActivity(NewZealandFMMapsActivity::class.java).setup().get()
        // the stored layer is loaded in the background, then the map view is set up
        for (i in 0 until 100) {
            // Each round runs pending main-looper tasks and stops once a layer is set, otherwise
            // it sleeps 50 ms for background work. After 100 rounds, about 5 s, the activity is
            // returned anyway, so callers must assert on the layer themselves.
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.mapView.tiledMapLayer != null) break
            Thread.sleep(50)
        }
        return activity
    }

    @Test
    fun theMapScreenOpensOnTheStoredLayerShowingItsArea() {
        // Layer id, position and zoom 10 are committed before openMap so the activity starts from
        // them.
        prefs.edit().putLong("map.layer.id", 0).putInt("map.lat", -41_290_000).putInt("map.lon", 174_780_000)
            .putInt("map.zoom", 10).commit()
        val activity = openMap()
        val map = activity.mapView
        assertTrue(map.tiledMapLayer is NZTopo50MapLayer)
        // with no location fix yet, a later start shows the layer's area
        val center = map.getMapCenter(null)
        // Passes either when the zoom is below 8 or when the centre lies inside the layer's
        // coverage at the current zoom, so both a fit to the layer's area and the stored view are
        // accepted.
        assertTrue(map.zoomLevel < 8 || (map.tiledMapLayer as NZTopo50MapLayer).covers(center.latitude, center.longitude, map.zoomLevel))
        assertTrue(activity.supportActionBar != null)
    }

    /** Draws the screen a few times, letting the app load what it asks for in between. */
    private fun frames(activity: NewZealandFMMapsActivity) {
        val root = activity.window.decorView
        // The bitmap takes the decor view's size, so the window must already be laid out; a zero
        // width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Ten rounds of drawing and then idling give the map chances to request tiles while
        // drawing and receive them in between; with fewer rounds, tiles may still be missing when
        // the assertions run.
        repeat(10) {
            root.draw(Canvas(bitmap))
            StartApp.idle()
        }
    }

    @Test
    fun theMapShowsTilesFromTheTileServerAndMovesAndZooms() {
        // The port is known only once the server starts, so the base URL is built from it, and the
        // activity must be opened after this commit.
        val port = StubServers.start()
        prefs.edit().putString(EndpointConfig.PREF_BASE, "http://127.0.0.1:$port/maps_web/json/").putLong("map.layer.id", 0).commit()
        val activity = openMap()
        val map = activity.mapView
        map.setMapCenter(GeoPoint(-36.85, 174.76))
        frames(activity)
        val zoom = map.zoomLevel
        // Finds the view labelled "+" inside the zoom controls and clicks it; frames then lets the
        // zoom settle before the level is compared.
        activity.findViewById<View>(R.id.zoomControls).let { StartApp.click(StartApp.find(it, "+")) }
        frames(activity)
        assertEquals(zoom + 1, map.zoomLevel)
        // the tiles were fetched from the tile server into the cache under the cache root
        val cached = File(app.filesDir, "tilecache/AtlTopoNz/${zoom + 1}")
        // list() returns null for a missing directory, so the !! makes an absent folder fail the
        // test with an exception.
        assertTrue(cached.list()!!.isNotEmpty())

        // the D-pad pans: right and back left again
        val before = map.getMapCenter(null).longitude
        map.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // With a 0.001-degree tolerance, the right press must move the centre by more than that
        // and the left press must bring it back within it, so the two steps must be equal and
        // opposite.
        assertNotEquals(before, map.getMapCenter(null).longitude, 0.001)
        map.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(before, map.getMapCenter(null).longitude, 0.001)

        // outside New Zealand the layer shows its "tile not available" tile
        map.setMapCenter(GeoPoint(-33.87, 151.21))
        map.zoomTo(10)
        frames(activity)
        val shot = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        map.draw(Canvas(shot))
        // Samples one pixel a third of the way across and down the map; getPixel returns a signed
        // Int, hence the toInt on the expected ARGB value.
        assertEquals(0xFFE6E6E6.toInt(), shot.getPixel(map.width / 3, map.height / 3))
    }

    @Test
    fun theDefaultLayersComeFromTheFlavorAndTheNzMapsCoverNewZealand() {
        // Uses the layer manager without opening the activity; the count of 20 and the type of the
        // first layer come from the build's defaults.
        val manager = LayerManager.getInstance(app)
        val main = manager.getMainLayers()
        assertEquals(20, main.size)
        // The cast makes a different first layer type fail with a ClassCastException.
        val topo = manager.getLayer(app, main.first().id) as NZTopo50MapLayer
        // Wellington is covered at zoom 10, Sydney is not
        assertTrue(topo.isTileAvailable(1009, 641, 10))
        assertFalse(topo.isTileAvailable(941, 614, 10))
        // the west Pacific box reaches past Fiordland to 163° E
        assertTrue(topo.isTileAvailable(979, 659, 10))
    }

    @Test
    fun theMenuAndTheDrawerShowAndBackClosesTheDrawerThenLeaves() {
        val activity = openMap()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.menu.size() > 3)

        // The drawer opens without animation, so one idle is enough before its list is read.
        activity.drawerLayout.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Looks the list up by the platform list id and falls back to the tree search in findList
        // when that returns null.
        val entries = activity.supportFragmentManager.findFragmentById(R.id.navigationDrawer)!!.requireView()
            .findViewById<ListView>(android.R.id.list) ?: findList(activity)
        assertTrue(entries.adapter.count > 5)

        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        // the drawer slides closed as the screen is drawn
        repeat(60) {
            activity.drawerLayout.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        }
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START))
        // Back closes the first start's tutorial, then the layer tabs ("Show or hide layers"), each sliding out
        activity.initUi()
        shadowOf(Looper.getMainLooper()).idle()
        val frame = Canvas(Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888))
        // Order matters: the tutorial must close before the layer tabs. Each Back is followed by
        // ten draws with 100 ms steps, 1 s in all, so the slide-out can finish before the tag
        // lookup must return null.
        for (tag in listOf("frg_tut", "layerToggle")) {
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
            repeat(10) {
                activity.window.decorView.draw(frame)
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            }
            assertEquals(null, activity.supportFragmentManager.findFragmentByTag(tag))
        }
        // with nothing left open, Back after a hint leaves the app
        repeat(2) {
            assertFalse(activity.isFinishing)
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
    }

    /**
     * Depth-first walk from the drawer fragment's root that collects every ListView and returns
     * the first in tree order; first throws NoSuchElementException when there is none.
     */
    private fun findList(activity: NewZealandFMMapsActivity): ListView {
        val root = activity.supportFragmentManager.findFragmentById(R.id.navigationDrawer)!!.requireView()
        val out = ArrayList<android.view.View>()
        fun walk(v: android.view.View) {
            if (v is ListView) out.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out.first() as ListView
    }
}
