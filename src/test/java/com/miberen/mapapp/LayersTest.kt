/*
 * Robolectric tests of what the map shows. They cover user map files (an MBTiles database and a
 * Mapsforge file, both built byte by byte here), an overlay's status panel, the grid overlay, a
 * remote tile layer, the compare screen and the tile source info screen. Files are built first and
 * added through the app's own screens. The map then opens at the position the init block stores,
 * and the test checks its centre pixel or its tile folders. All drawing goes through frames, which
 * lets background tile loads land between draws. waitFor gives up silently after 200 rounds, so
 * the assertion that follows reports the failure.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.DialogInterface
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import geo.GeoPoint
import org.mapsforge.core.util.MercatorProjection
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.mbtiles.TileSourceInfoFragment
import stubs.server.StubServers
import androidx.preference.PreferenceManager
import app.routes.LayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.miberen.mapapp.overlays.DocHuntingPermitAreasWMSOverlay
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayersTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    init {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        // The map opens on layer 0 at -41.29, 174.78 and zoom 10, the zoom the MBTiles tiles below
        // are built for.
        prefs.edit().putBoolean("lic.accepted", true).putString("sdcard.cache.root", app.filesDir.absolutePath)
            .putLong("map.layer.id", 0).putInt("map.lat", -41_290_000).putInt("map.lon", 174_780_000)
            .putInt("map.zoom", 10).commit()
    }

    private fun openMap(): NewZealandFMMapsActivity {
        StartApp.hostServices(app)
        val activity = Robolectric.buildActivity(NewZealandFMMapsActivity::class.java).setup().get()
        waitFor { activity.mapView.tiledMapLayer != null }
        return activity
    }

    /**
     * Runs up to 200 rounds of running the main looper and then sleeping 50 ms. It never throws.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
    }

    /** Draws the map a few times, letting it load what it asks for in between; returns the last frame. */
    private fun frames(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        repeat(10) {
            view.draw(Canvas(bitmap))
            StartApp.idle()
        }
        // A final draw after the last idle puts tiles that arrived then into the returned frame.
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** An MBTiles file whose PNG tiles around Wellington at zoom 10 are all one colour. */
    private fun mbtilesFile(color: Int): File {
        val file = File(app.cacheDir, "tiles.mbtiles")
        // A single PNG of a 256 by 256 tile in the colour is stored for every row.
        val tile = ByteArrayOutputStream().also {
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // MBTiles bounds run west, south, east, north, in degrees.
            for ((k, v) in listOf("name" to "Wellington", "format" to "png", "bounds" to "174.4,-41.6,175.2,-41.0")) {
                db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v))
            }
            // Stores 13 by 13 tiles at zoom 10 around the map's centre tile.
            for (x in 1003..1015) for (y in 635..647) {
                // MBTiles counts rows from the south, so y is flipped: y 635 is stored as 1023 -
                // 635 = 388.
                db.execSQL("INSERT INTO tiles VALUES (10, ?, ?, ?)", arrayOf<Any>(x, (1 shl 10) - 1 - y, tile))
            }
        }
        return file
    }

    /**
     * A Mapsforge map file (format 3) around Wellington: one sub-file (base zoom 7, zooms 0 to 21) of one
     * block holding one way, a lake (natural=water) over the whole area.
     */
    private fun mapsforgeFile(): File {
        // The bounds are in millionths of a degree, the unit the header and the node offsets use.
        val minLat = -41_600_000; val minLon = 174_400_000; val maxLat = -41_000_000; val maxLon = 175_200_000
        // Writes an unsigned variable-byte number: 7 bits per byte, lowest first, with the high
        // bit set on every byte but the last. For example, 300 becomes 0xAC 0x02.
        fun vbeU(out: ByteArrayOutputStream, value: Int) {
            var v = value
            while (v > 0x7f) { out.write(v and 0x7f or 0x80); v = v ushr 7 }
            out.write(v)
        }
        // Writes a signed variable-byte number. The magnitude goes 7 bits per byte while more
        // bytes follow, and the last byte holds 6 bits with the sign in 0x40. For example, -100
        // becomes 0xE4 0x40.
        fun vbeS(out: ByteArrayOutputStream, value: Int) {
            var v = Math.abs(value)
            while (v > 0x3f) { out.write(v and 0x7f or 0x80); v = v ushr 7 }
            out.write(v or if (value < 0) 0x40 else 0)
        }
        // Finds the zoom-7 tile holding the box's north-west corner. The assert checks that the
        // south edge falls in the same tile row, so one block covers every latitude of the box.
        val tileX = MercatorProjection.longitudeToTileX(minLon / 1e6, 7.toByte())
        val tileY = MercatorProjection.latitudeToTileY(maxLat / 1e6, 7.toByte())
        assertEquals(tileY, MercatorProjection.latitudeToTileY(minLat / 1e6, 7.toByte()))
        // This is that tile's top-left corner, from which the way's first node is offset.
        val top = (MercatorProjection.tileYToLatitude(tileY.toLong(), 7.toByte()) * 1e6).roundToInt()
        val left = (MercatorProjection.tileXToLongitude(tileX.toLong(), 7.toByte()) * 1e6).roundToInt()
        // The corners run north-west, north-east, south-east, south-west and back to north-west,
        // closing the ring.
        val nodes = listOf(maxLat to minLon, maxLat to maxLon, minLat to maxLon, minLat to minLon, maxLat to minLon)
        val way = ByteArrayOutputStream().apply {
            write(0xff); write(0xff) // in every sub-tile
            write(0x51) // layer 0 (stored as 5), one tag
            vbeU(this, 0) // natural=water
            write(0) // no name, ref, label position; single-delta nodes
            // One block of nodes, holding all five corners.
            vbeU(this, 1); vbeU(this, nodes.size)
            var prev = top to left
            // Each node is written as its latitude, then longitude, difference from the previous
            // node, starting from the tile corner.
            for (n in nodes) { vbeS(this, n.first - prev.first); vbeS(this, n.second - prev.second); prev = n }
        }.toByteArray()
        val block = ByteArrayOutputStream().apply {
            // Writes a POI count and a way count for each zoom from 0 to 21. All are zero except
            // the one way at zoom 0.
            for (zoom in 0..21) { vbeU(this, 0); vbeU(this, if (zoom == 0) 1 else 0) }
            vbeU(this, 0) // first way right after the (no) POIs
            // Writes the way's length in bytes, then the way itself.
            vbeU(this, way.size); write(way)
        }.toByteArray()
        val header = ByteArrayOutputStream()
        val h = DataOutputStream(header)
        val headerSize = 86
        // The file is 24 bytes of 20-byte magic text plus the header-length int, then the header,
        // 5 bytes of index entry, then the block.
        val fileSize = 24L + headerSize + 5 + block.size
        // Writes format version 3, the file size and the creation time in milliseconds.
        h.writeInt(3); h.writeLong(fileSize); h.writeLong(System.currentTimeMillis())
        h.writeInt(minLat); h.writeInt(minLon); h.writeInt(maxLat); h.writeInt(maxLon)
        // Writes tile size 256 and the projection name, preceded by its length.
        h.writeShort(256); vbeU(header, 8); h.write("Mercator".toByteArray())
        h.writeByte(0) // no optional fields
        h.writeShort(0) // POI tags
        // Declares one way tag, the 13-character natural=water, which the way refers to as tag 0.
        h.writeShort(1); vbeU(header, 13); h.write("natural=water".toByteArray())
        // Declares one sub-file with base zoom 7 and zooms 0 to 21.
        h.writeByte(1); h.writeByte(7); h.writeByte(0); h.writeByte(21)
        // The sub-file starts right after the header and spans the index entry plus the block.
        h.writeLong(24L + headerSize); h.writeLong(5L + block.size)
        // The offsets above assume an 86-byte header, so any change to its fields must keep this
        // size.
        assertEquals(headerSize, header.size())
        val file = File(app.cacheDir, "wellington.map")
        DataOutputStream(file.outputStream()).use {
            // Writes the magic text, the header length, then the header.
            it.write("mapsforge binary OSM".toByteArray()); it.writeInt(headerSize); it.write(header.toByteArray())
            it.writeByte(0); it.writeInt(5) // the block's index entry: no water, at offset 5
            it.write(block)
        }
        return file
    }

    /** Adds [file] the way the user does: "Add a map file…" on the user's map files screen, then picking it. */
    private fun addMapFile(file: File) {
        val screen = Robolectric.buildActivity(AddLocalCacheLayerFragmentActivity::class.java).setup().get()
        val list = screen.supportFragmentManager.findFragmentByTag("tag") as AddLocalCacheLayerFragment
        // The list's header row is the add entry, and it asks for a document to open.
        list.headerView().performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val before = LayerManager.getInstance(app).getUserLayers().size
        // Returns the file's URI as if it had been picked. The layer is then added in the
        // background.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { LayerManager.getInstance(app).getUserLayers().size > before }
    }

    /** The colour in the middle of the map once it has drawn the user layer [name], chosen in the layer tabs. */
    private fun showUserLayer(activity: NewZealandFMMapsActivity, name: String): Int {
        val tabs = activity.supportFragmentManager.findFragmentByTag("layerToggle")!!
        // Page index 2 holds an AddLocalCacheLayerFragment, whose view the next wait checks for.
        tabs.requireView().findViewById<ViewPager2>(R.id.pager).setCurrentItem(2, false)
        waitFor { tabs.childFragmentManager.fragments.any { it is AddLocalCacheLayerFragment && it.view != null } }
        val files = tabs.childFragmentManager.fragments.first { it is AddLocalCacheLayerFragment } as AddLocalCacheLayerFragment
        val list = files.listView()
        list.expandGroup(0)
        // Finds the first child of group 0 whose layer info has that name.
        val child = (0 until list.expandableListAdapter.getChildrenCount(0))
            .first { (list.expandableListAdapter.getChild(0, it) as LayerManager.LayerInfo).name == name }
        // Calls the click handler directly, which must make that layer the map's layer.
        files.onChildClick(list, list, 0, child, 0)
        assertEquals(name, activity.mapView.tiledMapLayer!!.getLocalizedLabel(app))
        // Centres and zooms after the switch, to where the MBTiles tiles exist.
        activity.mapView.setMapCenter(GeoPoint(-41.29, 174.78))
        activity.mapView.zoomTo(10)
        val map = frames(activity.mapView)
        return map.getPixel(map.width / 2, map.height / 2)
    }

    @Test
    fun anMbtilesAndAMapsforgeFileAddedAsLayersShowTheirTilesOnTheMap() {
        // The layers are looked up below as "tiles" and "wellington", the files' base names.
        addMapFile(mbtilesFile(Color.MAGENTA))
        addMapFile(mapsforgeFile())
        val activity = openMap()
        activity.initUi()
        // Runs what initUi posted before the tabs are used.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Color.MAGENTA, showUserLayer(activity, "tiles"))
        // the lake of the map file, drawn with Mapsforge's default theme
        val lake = showUserLayer(activity, "wellington")
        // Red must be near 0xB3 and green near 0xDD, each within 8, and blue above 0xF0. The
        // message shows the colour in hex.
        assertTrue(Integer.toHexString(lake), Math.abs(Color.red(lake) - 0xB3) < 8 && Math.abs(Color.green(lake) - 0xDD) < 8 && Color.blue(lake) > 0xF0)
    }

    /** The overlay [overlayClass] on the map, and the panel that the overlay-opacity button shows over the map. */
    private fun statusPanel(activity: NewZealandFMMapsActivity, overlayClass: Class<*>): View {
        // Finds the overlay's entry among all layers by its class name.
        val overlayInfo = LayerManager.getInstance(app).getLayers(true, true).first { it.className == overlayClass.name }
        activity.hasOverlay(overlayInfo, 0)
        waitFor { activity.mapView.tiledOverlay != null }
        activity.supportFragmentManager.beginTransaction()
            .add(R.id.layerOverlayContainer, MapStatusFragment(), "frg_toverlay_state").commitNow()
        return activity.findViewById(R.id.layerOverlayContainer)
    }

    /** A tap on the panel asks whether to go where the overlay has data; yes. */
    private fun showItsData(panel: View) {
        // The tap goes to the title's parent view.
        panel.findViewById<View>(R.id.title).let { (it.parent as View).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Two seconds of looper time let the move finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
    }

    @Test
    fun theStatusPanelTellsOfNoDataAtAZoomTheOverlayLacksAndItsTapZoomsIntoRange() {
        val activity = openMap()
        val map = activity.mapView
        val panel = statusPanel(activity, AtlTileCacheInfo.AtlContourLinesOverlay::class.java)
        val overlay = map.tiledOverlay!!
        val note = panel.findViewById<TextView>(R.id.note)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // At the starting zoom of 10 the overlay has data, so the note is empty.
        assertTrue(note.text.isEmpty())
        // The panel shows the overlay's zoom range as "(min - max)".
        assertEquals("(${overlay.minZoomLevel} - ${overlay.maxZoomLevel})", panel.findViewById<TextView>(R.id.zoomLevels).text)

        // Zooms one level past the highest zoom, out of range.
        map.zoomTo(overlay.maxZoomLevel + 1)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(app.getString(R.string.noData), note.text.toString())
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.zoomLevels).visibility)

        // showing its data zooms into its range
        showItsData(panel)
        // Showing the data moves to the nearest zoom in range, here the highest.
        assertEquals(overlay.maxZoomLevel, map.zoomLevel)
    }

    @Test
    fun showingTheDataOfAnOverlayOnAViewAcross180LeavesNoDataBehind() {
        // The overlay's tiles come from the stub server.
        prefs.edit().putString(EndpointConfig.PREF_BASE, "http://127.0.0.1:${StubServers.start()}/maps_web/json/").commit()
        val activity = openMap()
        val panel = statusPanel(activity, DocHuntingPermitAreasWMSOverlay::class.java)
        // at Sydney, away from the overlay's area
        activity.mapView.setMapCenter(GeoPoint(-33.87, 151.21))
        activity.mapView.zoomTo(10)
        val note = panel.findViewById<TextView>(R.id.note)
        val status = activity.supportFragmentManager.findFragmentByTag("frg_toverlay_state")!!.requireView()
        // The note counts only while the panel is visible. A hidden panel reads as "".
        val shown = { if (status.visibility == View.VISIBLE) note.text.toString() else "" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(app.getString(R.string.noData), shown())
        // tile jobs run inside submit, so each ends before its submit returns
        val loader = ScreenTileMapView2::class.java.getDeclaredField("loader").apply { isAccessible = true }.get(activity.mapView)
        TileLoader2::class.java.getDeclaredField("executor").apply { isAccessible = true }.set(loader,
            object : ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue()) { override fun execute(job: Runnable) = job.run() })
        // the view it goes to spans 180°
        showItsData(panel)
        // Right after the move, the no-data note is gone.
        assertTrue(shown() != app.getString(R.string.noData))
        // and the panel hides once the tiles have come
        frames(activity.mapView)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // No tile requests are left outstanding.
        assertEquals(0, activity.mapView.pendingRequestsCount)
        assertEquals("", shown())
    }

    @Test
    fun theUtmGridDraws() {
        val activity = openMap()
        val map = activity.mapView
        map.setMapCenter(GeoPoint(-41.29, 174.78))
        map.zoomTo(10)
        // Draws the map without the grid, to compare against.
        val plain = frames(map)
        // The preferences switch on a utm grid, and idle lets the map react.
        prefs.edit().putString("list_gridoverlay_type", "utm").putBoolean("cb_gridoverlay_enabled", true).commit()
        shadowOf(Looper.getMainLooper()).idle()
        val grid = frames(map)
        // the grid's points cover the whole map: its corners change, not just the zone label's (top left)
        val changed = IntArray(9)
        for (x in 0 until map.width step 2) for (y in 0 until map.height step 2) {
            // Counts changes in a 3 by 3 grid of cells numbered row by row: the column is
            // 3x/width, plus three times the row. A pixel at 70% across and 90% down falls in cell
            // 2 + 3 * 2 = 8.
            if (plain.getPixel(x, y) != grid.getPixel(x, y)) changed[3 * x / map.width + 3 * (3 * y / map.height)]++
        }
        // Cells 2, 6 and 8 are the top-right, bottom-left and bottom-right corners. Each needs
        // more than 50 changed pixels, sampling every other pixel.
        assertTrue("changed pixels: ${changed.toList()}", listOf(2, 6, 8).all { changed[it] > 50 })
    }

    @Test
    fun aBingLayerShowsTilesFromTheTileServer() {
        val port = StubServers.start()
        // Picks the main layer whose class is the one named here, and the preferences make it the
        // opening layer.
        val bing = LayerManager.getInstance(app).getMainLayers().first { it.className == AtlBingTileCacheInfo.BRoadTC::class.java.name }
        prefs.edit().putString(EndpointConfig.PREF_BASE, "http://127.0.0.1:$port/maps_web/json/").putLong("map.layer.id", bing.id).commit()
        val activity = openMap()
        frames(activity.mapView)
        // A non-empty file in that layer's cache folder shows that tiles were fetched and stored.
        assertTrue(File(app.filesDir, "tilecache/ve_road").walk().any { it.isFile && it.length() > 0 })
    }

    @Test
    fun theCompareScreenShowsTheChosenMapLayerWithTheChosenOverlay() {
        StubServers.start()
        val screen = Robolectric.buildActivity(CompareMapsActivity::class.java).setup().get()
        // Takes one list per fragment. The loop below picks the map layer from the first list and
        // the overlay from the second.
        val lists = screen.supportFragmentManager.fragments.map { it.requireView().findViewById<ExpandableListView>(android.R.id.list) }
        waitFor { lists.all { it.expandableListAdapter != null } }
        val manager = LayerManager.getInstance(app)
        val hillshade = manager.getLayers(true, true).first { it.className == AtlTileCacheInfo.AtlHillshadingOverlay::class.java.name }
        // Uses the second main layer.
        val topo = manager.getMainLayers()[1]
        for ((list, info) in listOf(lists[0] to topo, lists[1] to hillshade)) {
            val adapter = list.expandableListAdapter
            // Finds the group that contains the layer info, then the child's place in it.
            val group = (0 until adapter.groupCount).first { g -> (0 until adapter.getChildrenCount(g)).any { adapter.getChild(g, it) == info } }
            val child = (0 until adapter.getChildrenCount(group)).first { adapter.getChild(group, it) == info }
            // Clicks that child's flat position, as a tap would.
            list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0)
        }
        val map = screen.mapView
        assertEquals(topo.id, map.tiledMapLayer!!.id)
        assertEquals(hillshade.id, map.tiledOverlay!!.id)
        frames(map)
        // both layers' tiles were fetched
        for (layer in listOf(map.tiledMapLayer!!, map.tiledOverlay!!)) {
            // The folder three levels above tile 0/0/0's cache path must list something, both for
            // the map layer and for the overlay.
            assertTrue(File(app.filesDir, layer.getTileCachePath(0, 0, 0)!!).parentFile!!.parentFile!!.parentFile!!.list()!!.isNotEmpty())
        }
    }

    @Test
    fun theTileSourceInfoShowsAFilesMetadataAndItsTilesAndAddsItAsALayer() {
        val file = mbtilesFile(Color.MAGENTA)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, TileSourceInfoFragment().apply { arguments = bundleOf("fPath" to file.absolutePath) })
            .commitNow()
        // The metadata loads in the background.
        waitFor { host.findViewById<TextView>(R.id.tv_meta_name)?.text?.isNotEmpty() == true }
        assertEquals("Wellington", host.findViewById<TextView>(R.id.tv_meta_name).text.toString())
        // Only zoom-10 tiles were stored, so the lowest and highest zooms are both 10.
        assertEquals("10 - 10", host.findViewById<TextView>(R.id.tv_meta_min_max_zoom).text.toString())
        assertEquals("256 x 256", host.findViewById<TextView>(R.id.tv_meta_tile_size).text.toString())

        // Next shows the preview page.
        host.findViewById<View>(R.id.next).performClick()
        waitFor { host.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is TileSourceInfoFragment.MapPreviewPageFragment && it.view != null } }
        val preview = host.findViewById<View>(R.id.map_preview) as ViewGroup
        // The preview's map view is the container's first child.
        val map = frames(preview.getChildAt(0))
        assertEquals(Color.MAGENTA, map.getPixel(map.width / 2, map.height / 2))

        // the last step adds the file as a map layer
        host.findViewById<View>(R.id.next).performClick()
        // The layer is added under its metadata name, Wellington, and the screen then finishes.
        assertTrue(LayerManager.getInstance(app).getUserLayers().any { it.name == "Wellington" })
        assertTrue(host.isFinishing)
    }
}
