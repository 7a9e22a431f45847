/*
 * Robolectric tests for the map activity's interactions: taps and long presses opening bottom
 * sheets, drawer entries starting screens, the legend, the overlay opacity panel, restoring layer
 * and position across a restart, single-top intents carrying a layer or search results, resource
 * id lookups and fitting search hits. openMap keeps the ActivityController in a field, so tests
 * can drive the lifecycle and newIntent on the same activity. waitFor polls the main looper, while
 * draw and touch feed frames and centred touch events into it. sheet returns whatever fragment
 * holds the bottom-sheet tag, and the tests check its type.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import app.routes.LayerManager
import geo.BoundingBox
import location.search.PlaceResult
import android.os.SystemClock
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import app.routes.WaypointDatabase
import model.Waypoint
import app.featureinfo.FeatureInfoFragment2
import app.featureinfo.WaypointInfoFragment
import map.waypoint.WaypointOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController

/** The map screen's own wiring: drawer, taps, opacity, legend, follow, saved position, ids, fits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapWiringTest {

    /**
     * The tests commit their setup values to these preferences before openMap so the new activity
     * reads them.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    init {
        // StatFs queries on the files directory report these block counts, and the cache root
        // points into the same directory.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        prefs.edit().putBoolean("lic.accepted", true).putString("sdcard.cache.root", app.filesDir.absolutePath).commit()
    }

    /**
     * Reassigned by every openMap call, so after a second openMap it drives the new activity;
     * using it before any openMap throws because the property is still uninitialised.
     */
    private lateinit var controller: ActivityController<NewZealandFMMapsActivity>

    private fun openMap(): NewZealandFMMapsActivity {
        StartApp.hostServices(app)
        controller = Robolectric.buildActivity(NewZealandFMMapsActivity::class.java).setup()
        val activity = controller.get()
        // Waits for both a tiled layer and isReady, so touches and zooms are sent only once the
        // view reports itself ready.
        waitFor { activity.mapView.tiledMapLayer != null && activity.mapView.isReady }
        return activity
    }

    /**
     * Runs up to 100 rounds of idle, check and a 50 ms sleep, about 5 s, and returns without error
     * on timeout, so a timeout shows up as the caller's next assertion failing.
     */
    private fun waitFor(cond: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
    }

    private fun draw(activity: NewZealandFMMapsActivity) {
        val root = activity.window.decorView
        // One full draw into a throwaway bitmap, followed by an idle, so whatever the draw posts
        // has run before touches are sent.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun touch(activity: NewZealandFMMapsActivity, action: Int, downTime: Long) {
        val map = activity.mapView
        // Every touch lands at the map's centre with meta state 0; the DOWN and UP of one gesture
        // must share downTime, which is why callers pass it in.
        val e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, map.width / 2f, map.height / 2f, 0)
        map.dispatchTouchEvent(e)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sheet(activity: NewZealandFMMapsActivity) = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    @Test
    fun aTapOnAWaypointAndALongPressOnTheMapOpenTheirSheets() {
        // The pinned waypoint sits at the same point the map is centred on below, so the centre
        // tap lands on it.
        val wp = Waypoint("Hut", -41.29, 174.78, System.currentTimeMillis()).apply { isPinned = true }
        WaypointDatabase.getInstance(app).saveWaypoint(wp)
        prefs.edit().putBoolean("mrkr.lng_clck", true).commit()
        val activity = openMap()
        activity.mapView.zoomTo(12)
        activity.mapView.setMapCenter(-41.29, 174.78)
        // Polls until overlay 2, read as a WaypointOverlay, holds exactly the saved waypoint; the
        // nullable cast and ?. keep the wait polling while the manager or the overlay is still
        // null.
        waitFor { (activity.overlayManager?.getOverlay(2) as WaypointOverlay?)?.size() == 1 }
        draw(activity)
        val down = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, down)
        // UP follows DOWN with no time in between, so this is a tap rather than a long press.
        touch(activity, MotionEvent.ACTION_UP, down)
        assertTrue(sheet(activity) is WaypointInfoFragment)

        // with the long-press marker on, a long press elsewhere sets the marker and opens its sheet
        activity.mapView.setMapCenter(-41.0, 175.2)
        draw(activity)
        val press = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, press)
        // Advancing the looper clock by 1 s between DOWN and UP turns the same centred touch into
        // a long press.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        touch(activity, MotionEvent.ACTION_UP, press)
        assertTrue(sheet(activity) is FeatureInfoFragment2)
        // no route can start from it here: its Route button stays hidden
        assertEquals(View.GONE, sheet(activity)!!.requireView().findViewById<View>(R.id.btRoute).visibility)
    }

    private fun closeDrawerAnimation(activity: NewZealandFMMapsActivity) {
        // Advances the drawer's closing scroll by hand: 60 rounds of computeScroll with 20 ms
        // clock steps, 1.2 s in total.
        repeat(60) {
            activity.drawerLayout.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        }
    }

    /**
     * Collects every TextView's text depth-first; other leaf views add nothing, and children of a
     * TextView are not searched.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test
    fun aDrawerEntryOpensItsScreenOnceTheDrawerClosesAndTheLegendShowsTheLayer() {
        val activity = openMap()
        activity.drawerLayout.openDrawer(Gravity.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        // A local recursive search returns the first ListView in the drawer fragment's tree, and
        // the !! fails the test when there is none.
        val list = activity.navigationDrawerFragment.requireView().let { root ->
            fun find(v: View): ListView? = v as? ListView
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(root)!!
        }
        // Picks the row whose DrawerItem has itemId 9; rows of other types yield null through as?,
        // and first throws if no row matches.
        val options = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? NavigationDrawerFragment.DrawerItem)?.itemId == 9 }
        // performItemClick needs the row view, position and id, so the adapter supplies all three
        // for that row.
        list.performItemClick(list.adapter.getView(options, null, list), options, list.adapter.getItemId(options))
        closeDrawerAnimation(activity)
        // Drains every recorded start intent until the shadow returns null and maps each to its
        // class name; the options screen must be among them once the drawer has closed.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), V11OptionsActivity::class.java.name in started)

        // the legend drawer shows the legend of the layer on the map
        activity.drawerLayout.openDrawer(Gravity.END, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.mapView.tiledMapLayer!!.getDisplayName(activity) in texts(activity.legendFragment!!.requireView()))
    }

    @Test
    fun theOpacityPanelOpensAndAStartWithAStoredOverlayDoesNotCrash() {
        // The first layer from getLayers(true, true) becomes the stored overlay, written as its id
        // in string form.
        val overlay = LayerManager.getInstance(app).getLayers(true, true).first().id
        prefs.edit().putString("map.tiledoverlays.ids", overlay.toString()).commit()
        val activity = openMap()
        assertEquals(overlay, activity.mapView.tiledOverlay?.id)
        // The button must flip the ViewSwitcher to child index 1 and add a MapStatusFragment under
        // frg_toverlay_state.
        activity.findViewById<View>(R.id.btToggleOverlayOpacity).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("frg_toverlay_state") is MapStatusFragment)
    }

    @Test
    fun aRestartOpensWhereTheMapWasLeft() {
        // a last known position in New Zealand, so the start doesn't fit the map to the layer's area
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation("gps", android.location.Location("gps").apply { latitude = -41.29; longitude = 174.78; time = System.currentTimeMillis() })
        var activity = openMap()
        // another New Zealand map (LINZ Topo50), picked from the layer list
        val linz = LayerManager.getInstance(app).getMainLayers()[2]
        // onLayerSelected takes the layer and its list position, here index 2 of the main layers.
        activity.onLayerSelected(linz, 2)
        activity.mapView.zoomTo(13)
        activity.mapView.setMapCenter(-43.53, 172.63)
        // back from another screen, then the app is left
        controller.pause().resume().pause().stop().destroy()
        // the destroyed map no longer follows the network
        assertTrue(shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        activity = openMap()
        // The restart must bring back the same layer id, exactly zoom 13, and a centre within 0.01
        // degrees of -43.53, 172.63.
        assertEquals(linz.id, activity.mapView.tiledMapLayer!!.id)
        assertEquals(13, activity.mapView.zoomLevel)
        val c = activity.mapView.getMapCenter(null)
        assertEquals(-43.53, c.latitude, 0.01)
        assertEquals(172.63, c.longitude, 0.01)

        // "Zoom to last position" then centres the map on the own position
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(1, 0)
        val own = activity.mapView.getMapCenter(null)
        assertEquals(-41.29, own.latitude, 0.01)
        assertEquals(174.78, own.longitude, 0.01)
    }

    @Test
    fun showOnMapInASearchResultsSheetKeepsTheResultOnTheMap() {
        val activity = openMap()
        val hit = PlaceResult("test", "Nelson", -41.27, 173.28)
        // newIntent delivers a view intent to the running activity; the extras carry the what key
        // and a parcelable list with the one result.
        controller.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            .putParcelableArrayListExtra("searchResults", arrayListOf(hit)))
        // Lets the activity handle the intent before the map is centred on the hit, so the centre
        // tap lands on its marker.
        StartApp.idle()
        activity.mapView.setMapCenter(hit.lat, hit.lon)
        fun tap() {
            draw(activity)
            val down = SystemClock.uptimeMillis()
            touch(activity, MotionEvent.ACTION_DOWN, down)
            touch(activity, MotionEvent.ACTION_UP, down)
        }
        tap()
        val sheet = sheet(activity) as app.featureinfo.SearchResultFragment
        sheet.requireView().findViewById<View>(R.id.bt_show_on_map).performClick()
        // Show on map must close the sheet, and waitFor polls until no fragment holds the
        // bottom-sheet tag.
        waitFor { sheet(activity) == null }
        assertEquals(null, sheet(activity))
        // the result's marker is still on the map: a tap on it opens its sheet again
        tap()
        assertTrue(sheet(activity) is app.featureinfo.SearchResultFragment)
    }

    @Test
    fun aLayerPickedWhileTheMapRunsIsShown() {
        val activity = openMap()
        // Picks the first main layer whose id differs from the current one, so the switch can be
        // seen.
        val other = LayerManager.getInstance(app).getMainLayers().map { it.id }.first { it != activity.mapView.tiledMapLayer!!.id }
        // ManageLayersListFragmentActivity starts the map single-top with the picked layer
        controller.newIntent(Intent(app, NewZealandFMMapsActivity::class.java).putExtra("layerId", other))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(other, activity.mapView.tiledMapLayer!!.id)
    }

    @Test
    fun theNumericIdsTheCodeReadsResolve() {
        val res = openMap().resources
        // Each DimenIds value must resolve to a boolean resource set to false; an id with no
        // resource makes getBoolean throw Resources.NotFoundException.
        assertFalse(res.getBoolean(DimenIds.dimenInset))
        assertFalse(res.getBoolean(DimenIds.dimenFabSize))
        assertFalse(res.getBoolean(DimenIds.dimenMarkerSize))
    }

    @Test
    fun searchHitsFitTheMapAndTheScaleLegendLeavesTheMapAlone() {
        val activity = openMap()
        val map = activity.mapView
        map.zoomTo(10)
        map.setMapCenter(-36.85, 174.76)
        val hits = arrayListOf(PlaceResult("test", "Nelson", -41.27, 173.28), PlaceResult("test", "Blenheim", -41.51, 173.95))
        controller.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            .putParcelableArrayListExtra("searchResults", hits))
        // The results intent must change the zoom from 10; waitFor polls until it does.
        waitFor { map.zoomLevel != 10 }
        val box = BoundingBox()
        // getBoundingBox fills the passed box, then the zoom must be below 10 and both hits
        // inside, meaning the map zoomed out to fit them.
        map.getBoundingBox(box)
        assertTrue(map.zoomLevel < 10)
        assertTrue(hits.all { box.contains(it) })

        // the zoom-scale legend lists the zoom levels around the current one and leaves the map where it is
        val zoom = map.zoomLevel
        // Clicking the zoom scale adds a fragment tagged zscl, whose texts must number 7 while the
        // map keeps its zoom level.
        activity.findViewById<View>(R.id.tvZoomScale).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = texts(activity.supportFragmentManager.findFragmentByTag("zscl")!!.requireView())
        assertEquals(zoom, map.zoomLevel)
        assertEquals(7, rows.size)
    }
}
