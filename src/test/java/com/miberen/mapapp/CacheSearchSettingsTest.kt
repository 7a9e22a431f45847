/*
 * Robolectric tests that drive the map app end to end. They cover caching an area or a track,
 * failing, stopping and restarting downloads, deleting one of two overlapping cached areas, search
 * result rows and the cache-folder setting. Each test checks tile files under filesDir against the
 * cached-map row. All tests share one preference store, stub servers on local ports and that tile
 * folder, and the init block resets the app's singleton stores first. The base URL must be set and
 * the download service bound, through openMap or hostDownloads, before any screen starts. next
 * follows the intent a screen started, and download waits for the new cached-map row. waitFor is
 * how background work gets to finish: it polls the main looper between short sleeps.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.featureinfo.TrackDetailFragment
import app.routes.AppDatabase
import app.routes.CacheMapDatabase
import app.routes.LayerManager
import com.miberen.mapapp.lrt.LongRunningTaskService
import location.search.PlaceResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import stubs.server.StubServers
import java.io.File

/**
 * The fixed screen size gives the decor view a real width and height for frames. Native graphics
 * make drawing on a Canvas produce actual pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CacheSearchSettingsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    init {
        // Gives filesDir a size and free space, counted in blocks, so storage checks before a
        // download find room.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        // tiles() looks for files under this cache root in filesDir. commit writes before the next
        // line runs.
        prefs.edit().putBoolean("lic.accepted", true).putString("sdcard.cache.root", app.filesDir.absolutePath).commit()
        // as the app's start does
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false)
        // stores of an earlier test's app are not this one's
        CacheMapDatabase.release()
        AppDatabase.release()
        LayerManager.release()
    }

    /**
     * Runs up to 600 rounds: run what the main looper holds, check, then sleep 50 ms so background
     * threads advance. That is about 30 s of sleeping in all, and a timeout fails the test with
     * the given label.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out: $what")
    }

    /** The map screen on Wellington, with the map server and the download service as the host gives them. */
    private fun openMap(): ActivityController<NewZealandFMMapsActivity> {
        // Stores the position as integer millionths of a degree, here -41.29, 174.78, at zoom 13
        // on layer id 0.
        prefs.edit().putLong("map.layer.id", 0).putInt("map.lat", -41_290_000).putInt("map.lon", 174_780_000).putInt("map.zoom", 13).commit()
        // StubServers.start returns the port that the base URL preference is then pointed at.
        hostDownloads(StubServers.start())
        StartApp.hostServices(app)
        val controller = Robolectric.buildActivity(NewZealandFMMapsActivity::class.java).setup()
        // setup has run the activity up to resume, but the tiled layer only appears later.
        waitFor("the map's layer") { controller.get().mapView.tiledMapLayer != null }
        return controller
    }

    /** The map server at [port], and the download service bound as the host does it. */
    private fun hostDownloads(port: Int): LongRunningTaskService {
        // This is set before the service is created, so the service reads this server.
        prefs.edit().putString(EndpointConfig.PREF_BASE, "http://127.0.0.1:$port/maps_web/json/").commit()
        val service = Robolectric.buildService(LongRunningTaskService::class.java).create().get()
        val intent = Intent(app, LongRunningTaskService::class.java)
        // From here on, a bindService with this intent gets this instance's binder. The app and
        // the test therefore see the same service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
        return service
    }

    /** Draws the screen a few times, letting the map load what it shows. */
    private fun frames(activity: Activity) {
        val root = activity.window.decorView
        // Needs the view laid out, because createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Each draw asks for the tiles in view, and StartApp.idle lets them arrive before the next
        // draw.
        repeat(5) { root.draw(Canvas(bitmap)); StartApp.idle() }
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // the map may have asked for permissions first
        val intent = generateSequence { shadowOf(from).nextStartedActivity }.first { it.component?.className == cls.name }
        // The sequence above drains started intents until it reaches the wanted class, and it
        // stops at the first null. If no such screen was started, first throws. The matching
        // intent then starts the activity through setup.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The download the setup screen hands on, once it has ended: its row in the cached maps. */
    private fun download(setup: CacheMapSpecifyZoomActivity): CacheMapDatabase.CMI {
        val db = CacheMapDatabase.getInstance(app)
        // Records the row ids present before, so the new row can be told apart.
        val known = db.getCachedItems().map { it.id }
        // The setup screen finishes once it has handed the download on.
        waitFor("the download screen") { setup.isFinishing }
        next(setup, BulkDownloadProgressFragmentActivity::class.java)
        // Waits for a row that is new and has a positive total tile count.
        waitFor("the download") { db.getCachedItems().any { it.id !in known && it.totalTileCount > 0 } }
        return db.getCachedItems().first { it.id !in known }
    }

    /**
     * Returns every tile file of the AtlTopoNz cache, at any depth.
     */
    private fun tiles(): List<File> = File(app.filesDir, "tilecache/AtlTopoNz").walk().filter { it.isFile }.toList()

    @Test
    fun cachingAnAreaFromTheMapToolsDownloadsTheChosenZoomsAndARestartFetchesAgain() {
        val controller = openMap()
        val map = controller.get()
        map.mapView.setMapCenter(geo.GeoPoint(-41.29, 174.78))
        map.mapView.zoomTo(12)
        // the map shows its tiles first, so some of the area is in the cache already
        frames(map)
        // Counts the files already present, so the download's count can be compared with the files
        // it added.
        val before = tiles().size

        // Each of these three menus exists only after the action before it has run, which the !!
        // reads rely on. The chain ends with CacheMapSpecifyZoomActivity started, which next picks
        // up.
        map.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(300, 0)
        map.gestureHandler!!.mapActionMode!!.menu.performIdentifierAction(3, 0)
        map.gestureHandler!!.trimActionMode!!.menu.performIdentifierAction(1, 0)
        val setup = next(map, CacheMapSpecifyZoomActivity::class.java)
        val downloadButton = setup.findViewById<Button>(R.id.downloadButton)
        // The button stays disabled until the screen has counted the tiles.
        waitFor("the tile count") { downloadButton.isEnabled }
        downloadButton.performClick()
        // the network here is metered: the app asks first
        shadowOf(Looper.getMainLooper()).idle()
        // Taps the button labelled Download in that question.
        StartApp.click(StartApp.find(StartApp.root(setup), "Download"))
        val row = download(setup)
        // Tiles the map had already drawn are not counted as downloaded, so only the newly written
        // files match the count.
        assertEquals(tiles().size - before, row.downloadedTileCount.toInt())
        // Every tile of the area is either downloaded or skipped.
        assertEquals(row.totalTileCount, row.downloadedTileCount + row.skippedTileCount)

        // later, with the map gone, the download is restarted from the cached maps list and fetches all again
        map.finish()
        // Ends the map screen's lifecycle, so nothing of it runs during the restart.
        controller.pause().stop().destroy()
        // With the cache emptied, the restart has to fetch every tile, so downloaded must reach
        // total.
        tiles().forEach { it.delete() }
        // Passing the row id under toRestart_blDlInfoId makes the progress screen restart that
        // download instead of starting a new one.
        val restart = Intent(app, BulkDownloadProgressFragmentActivity::class.java).putExtra("toRestart_blDlInfoId", row.id)
        Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, restart).setup()
        waitFor("the restarted download") { CacheMapDatabase.getInstance(app).getCacheMapInfo(row.id)!!.downloadedTileCount == row.totalTileCount }
        assertEquals(row.totalTileCount, tiles().size.toLong())
    }

    @Test
    fun aDownloadThatFailedIsRestartedFromItsScreen() {
        // the map server can't be reached: the layer gets no tile server and every tile fails
        val service = hostDownloads(1)
        // Describes one bbox area on layer id 0, zooms 12 to 13, over a small box.
        val area = CacheMapDatabase.CMI.Builder().apply {
            setType("bbox"); setLayerId(0); setStartZoom(12); setEndZoom(13)
            setBBox(geo.BoundingBox(-41.27, 174.80, -41.31, 174.76))
        }
        // The builder itself goes in the toStart_blDlInfo extra, which starts a fresh download.
        val start = Intent(app, BulkDownloadProgressFragmentActivity::class.java).putExtra("toStart_blDlInfo", area)
        val screen = Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, start).setup().get()
        val db = CacheMapDatabase.getInstance(app)
        // Only this one row exists, so the first row is this download.
        waitFor("the failed download") { (db.getCachedItems().firstOrNull()?.failedTileCount ?: 0) > 0 }
        val row = db.getCachedItems().first()
        // Nothing reached the cache.
        assertEquals(0L, row.downloadedTileCount)
        // the download ran in the foreground, so it outlives its screen, and left it when it ended
        assertNotNull(shadowOf(service).lastForegroundNotification)
        waitFor("the service to leave the foreground") { shadowOf(service).isForegroundStopped }

        // with the map server back, Restart on the download's screen runs it again
        prefs.edit().putString(EndpointConfig.PREF_BASE, "http://127.0.0.1:${StubServers.start()}/maps_web/json/").commit()
        // Sends item id 1 as if it were chosen from the options menu.
        screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, org.robolectric.fakes.RoboMenuItem(1))
        waitFor("the restarted download") { db.getCacheMapInfo(row.id)!!.downloadedTileCount == row.totalTileCount }
        // The cache was empty before the restart, so the file count must equal the total.
        assertEquals(row.totalTileCount, tiles().size.toLong())
    }

    @Test
    fun stopEndsADownloadWithWhatItFetchedAndRestartFetchesTheRest() {
        hostDownloads(StubServers.start())
        // tile fetches are held after the twelfth, as on a slow network
        val fetches = java.util.concurrent.Semaphore(12)
        // The default ResponseCache is asked before each URL fetch. get returns null, so the fetch
        // still goes ahead, and get only acts as a gate.
        java.net.ResponseCache.setDefault(object : java.net.ResponseCache() {
            override fun get(uri: java.net.URI, method: String, headers: Map<String, List<String>>): java.net.CacheResponse? {
                // Only fetches to this host take a permit. The thirteenth one blocks here until
                // permits are released.
                if (uri.host == "tiles.maps.example") fetches.acquire()
                return null
            }

            // Nothing is ever stored.
            override fun put(uri: java.net.URI, conn: java.net.URLConnection): java.net.CacheRequest? = null
        })
        try {
            val area = CacheMapDatabase.CMI.Builder().apply {
                setType("bbox"); setLayerId(0); setStartZoom(12); setEndZoom(15)
                setBBox(geo.BoundingBox(-41.27, 174.80, -41.31, 174.76))
            }
            val start = Intent(app, BulkDownloadProgressFragmentActivity::class.java).putExtra("toStart_blDlInfo", area)
            val screen = Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, start).setup().get()
            // All twelve permits are taken and at least one fetch is blocked, so the download is
            // in flight and held.
            waitFor("the held fetches") { fetches.availablePermits() == 0 && fetches.hasQueuedThreads() }
            // Stop, then the held fetches go on
            screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, org.robolectric.fakes.RoboMenuItem(1))
            // Releases far more permits than needed, so the held fetches and any later ones pass.
            fetches.release(1000)
            val db = CacheMapDatabase.getInstance(app)
            // Waits only until some tiles have been counted after the stop.
            waitFor("the stopped download") { (db.getCachedItems().firstOrNull()?.downloadedTileCount ?: 0) > 0 }
            val row = db.getCachedItems().first()
            // The stop left part of the area unfetched.
            assertTrue(row.downloadedTileCount < row.totalTileCount)
            // Each counted tile has its file, and no file is counted twice.
            assertEquals(row.downloadedTileCount, tiles().size.toLong())

            // Restart fetches the rest
            screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, org.robolectric.fakes.RoboMenuItem(1))
            // On restart, tiles already on disk are skipped, so downloaded plus skipped reaches
            // the total.
            waitFor("the restarted download") { db.getCacheMapInfo(row.id)!!.let { it.downloadedTileCount + it.skippedTileCount == row.totalTileCount } }
            assertEquals(row.totalTileCount, tiles().size.toLong())
        } finally {
            // The default ResponseCache is process-wide, so it is removed even when an assertion
            // fails.
            java.net.ResponseCache.setDefault(null)
        }
    }

    @Test
    fun deletingOneOfTwoCachedAreasAsksAndKeepsTheTilesOfTheOther() {
        hostDownloads(StubServers.start())
        val db = CacheMapDatabase.getInstance(app)
        // Caches zooms 0 to 9 of the box, and returns the new row only once every tile is
        // downloaded or skipped.
        fun cache(box: geo.BoundingBox): CacheMapDatabase.CMI {
            val area = CacheMapDatabase.CMI.Builder().apply { setType("bbox"); setLayerId(0); setStartZoom(0); setEndZoom(9); setBBox(box) }
            val known = db.getCachedItems().map { it.id }
            val start = Intent(app, BulkDownloadProgressFragmentActivity::class.java).putExtra("toStart_blDlInfo", area)
            Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, start).setup()
            waitFor("the download") { db.getCachedItems().any { it.id !in known && it.totalTileCount > 0 && it.downloadedTileCount + it.skippedTileCount == it.totalTileCount } }
            return db.getCachedItems().first { it.id !in known }
        }
        // Wellington, then Nelson, each cached from zoom 0: their boxes are apart, their coarse tiles shared
        cache(geo.BoundingBox(-41.27, 174.80, -41.31, 174.76))
        // Takes the files present after the first area only.
        val wellingtonTiles = tiles().toSet()
        val nelson = cache(geo.BoundingBox(-41.26, 173.30, -41.30, 173.26))
        // Nelson skipped the coarse tiles already cached for Wellington.
        assertTrue(nelson.skippedTileCount > 0)
        // These are the files only Nelson wrote, which must go when it is deleted.
        val nelsonOnly = tiles() - wellingtonTiles

        // cached maps → Nelson → Delete, with its tiles; the app warns of the shared tiles first
        val list = Intent(app, CachedMapsListFragmentActivity::class.java).putExtra("selected_blkDlId", nelson.id)
        val screen = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java, list).setup().get()
        StartApp.idle()
        // The selected row shows an action mode bar. Its only ActionMenuView holds the menu whose
        // item 1 is performed.
        val actionBar = screen.window.decorView.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.action_context_bar)
        (0 until actionBar.childCount).map { actionBar.getChildAt(it) }.filterIsInstance<androidx.appcompat.widget.ActionMenuView>()
            .single().menu.performIdentifierAction(1, 0)
        StartApp.idle()
        // Dialog buttons are found by their labels: Delete first, then Proceed on the warning
        // about shared tiles.
        StartApp.click(StartApp.find(StartApp.root(screen), "Delete"))
        StartApp.idle()
        StartApp.click(StartApp.find(StartApp.root(screen), "Proceed"))
        // The row is gone once the deletion has finished.
        waitFor("the delete") { db.getCacheMapInfo(nelson.id) == null }
        // The shared tiles survive. Every tile written only for Nelson is removed, and there was
        // at least one such tile.
        assertTrue(tiles().containsAll(wellingtonTiles))
        assertTrue(nelsonOnly.isNotEmpty() && nelsonOnly.none { it.exists() })
    }

    @Test
    fun searchResultRowsShowThePlaceNames() {
        // The search answers come from the stub server.
        StubServers.start()
        val search = Intent(app, SearchResultFragmentActivity2::class.java).putExtra("title", "Wellington")
        val screen = Robolectric.buildActivity(SearchResultFragmentActivity2::class.java, search).setup().get()
        val list = screen.findViewById<ExpandableListView>(R.id.lv_search_results)
        waitFor("the results") { list.expandableListAdapter != null }
        // The list creates its row views only during measure and layout. 1000 by 3000 px leaves
        // room for many rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        // Rows whose item is not a PlaceResult, such as group headers, fall out through as?. Each
        // remaining row pairs the place's name with the label it shows.
        val shown = (0 until list.childCount).mapNotNull { i ->
            (list.getItemAtPosition(list.firstVisiblePosition + i) as? PlaceResult)?.let { place ->
                place.name to list.getChildAt(i).findViewById<TextView>(R.id.tv_label).text.toString()
            }
        }
        // Requires at least one Wellington row, and every label must equal its place's name.
        assertTrue(shown.any { it.first == "Wellington" })
        shown.forEach { (name, label) -> assertEquals(name, label) }
    }

    @Test
    fun theCacheFolderEntryOfTheMapsSettingsOpensTheCacheFolderChoice() {
        val map = openMap().get()
        // Toolbar item 38 must leave exactly one OptionsDialogFragment, which the next lines
        // require.
        map.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(38, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val options = map.supportFragmentManager.fragments.filterIsInstance<OptionsDialogFragment>().single()
        // The settings fragment lives in the dialog's own child fragment manager.
        val settings = options.childFragmentManager.fragments.filterIsInstance<V11OptionsFragment>().single()
        settings.findPreference<Preference>("pref_cache_root")!!.performClick()
        val choice = next(map, CacheRootSelectionActivity::class.java)
        val root = app.getExternalFilesDir(null)!!
        // The choice lists folders by their absolute paths, and the external files folder is
        // picked.
        StartApp.click(StartApp.find(StartApp.root(choice), root.absolutePath))
        // The pick replaces the cache root the init block stored.
        assertEquals(root.absolutePath, prefs.getString("sdcard.cache.root", null))
    }

    @Test
    fun cachingAlongATrackFetchesTheTilesAlongIt() {
        // a short track through Wellington
        val tracks = AppDatabase.getInstance(app)
        // Adds three points a minute apart, moving north-east: (-41.290, 174.770), (-41.287,
        // 174.776) and (-41.284, 174.782).
        for ((i, lon) in listOf(174.770, 174.776, 174.782).withIndex()) {
            tracks.addTrackPoint(AppDatabase.LIVE_TRACK_ID, android.location.Location("gps").apply {
                latitude = -41.290 + i * 0.003; longitude = lon; time = 1_000_000L + i * 60_000L
            })
        }
        // Saving the live track returns the stored track's id, which the sheet loads.
        val trackId = tracks.saveTrack(AppDatabase.LIVE_TRACK_ID)
        val map = openMap().get()
        frames(map)
        // the device's storage with the cache is mounted, and it is on Wi-Fi
        ShadowEnvironment.setExternalStorageState(app.filesDir, Environment.MEDIA_MOUNTED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // caching along a track is for the paid app: the test makes it paid
        val licensed = MapAppUtils::class.java.getDeclaredField("licensed").apply { isAccessible = true }
        // licensed is a static field, hence the null receiver, and the finally block sets it back
        // to false.
        licensed.setBoolean(null, true)
        try {
            // the track's sheet, as a tap on the track opens it
            val sheet = TrackDetailFragment().apply { arguments = android.os.Bundle().apply { putLong("trackId", trackId) } }
            // commitNow makes the sheet's view exist before its details are loaded.
            map.supportFragmentManager.beginTransaction().add(R.id.bottom_sheet, sheet, "bottom_sheet_frag").commitNow()
            sheet.loadTrackDetails(app, trackId)
            // The name shows once the details have loaded.
            waitFor("the track's details") { sheet.requireView().findViewById<TextView>(R.id.tvName).text.isNotEmpty() }
            sheet.requireView().findViewById<View>(R.id.btnOptions).performClick()
            // Item 9 of the options popup starts CacheMapSpecifyZoomActivity, which next expects
            // below.
            org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(9, 0)
        } finally {
            // The flag is set only while the menu action runs. The setup screen opened afterwards
            // runs with it false.
            licensed.setBoolean(null, false)
        }
        val before = tiles().size
        val setup = next(map, CacheMapSpecifyZoomActivity::class.java)
        val downloadButton = setup.findViewById<Button>(R.id.downloadButton)
        waitFor("the tile count") { downloadButton.isEnabled }
        downloadButton.performClick()
        val row = download(setup)
        // A track download is stored with type "track", unlike the "bbox" areas above.
        assertEquals("track", row.type)
        assertTrue(row.downloadedTileCount > 0)
        assertEquals(tiles().size - before, row.downloadedTileCount.toInt())
        assertEquals(row.totalTileCount, row.downloadedTileCount + row.skippedTileCount)
    }
}
