/*
 * Robolectric tests of screens away from the map: a waypoint's photo in its details and in the
 * photo viewer, the about screen's version text, the system check menu, and the bulk-download
 * content provider. Before each test, the init block accepts the licence, puts the cache root in
 * filesDir and registers free storage. until polls up to 100 times: it advances the main looper 20
 * ms, then sleeps 50 ms for background loading. On timeout it returns silently, so the assertion
 * after it reports the failure.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.routes.CacheMapDatabase
import app.routes.WaypointDatabase
import app.waypoint.ui.MessageDialog
import geo.BoundingBox
import model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import util.PhotoUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostAndManifestTest {

    private val app = RuntimeEnvironment.getApplication()

    init {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true)
            .putString("sdcard.cache.root", app.filesDir.absolutePath).commit()
    }

    /** Lets the app work (main looper and background) until [done] holds. */
    private fun until(done: () -> Boolean) {
        for (i in 0 until 100) {
            // idleFor also runs tasks posted with delays of up to 20 ms ahead.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun theWaypointDetailsAndThePhotoViewerOpenAndShowTheWaypointsPhoto() {
        StartApp.hostServices(app)
        val photo = File(PhotoUtils.getPhotoDir(app), "hut.jpg")
        // Writes a 64 by 48 JPEG into the app's photo folder, where the waypoint's photo is looked
        // up.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val db = WaypointDatabase.getInstance(app)
        // insertWaypoint returns the row id that the details screen receives as wp.id.
        val id = db.insertWaypoint(Waypoint("Hut", -41.29, 174.78, System.currentTimeMillis()), false)
        db.addPhoto(id, photo)

        val details = Robolectric.buildActivity(WaypointDetailsActivity::class.java,
            android.content.Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", id)).setup().get()
        // PhotoFragment's root view is the image itself, and its drawable loads in the background.
        val photoView = details.supportFragmentManager.fragments.filterIsInstance<PhotoFragment>().single().requireView() as ImageView
        until { photoView.drawable != null }
        assertNotNull(photoView.drawable)

        photoView.performClick()
        // The intent started by the tap opens the viewer, whose title must be the waypoint's name.
        val next = shadowOf(details).nextStartedActivity
        val viewer = Robolectric.buildActivity(ViewPhotoActivity::class.java, next).setup().get()
        assertEquals("Hut", viewer.supportActionBar!!.title)
        val image = viewer.findViewById<ImageView>(R.id.imageview)
        until { image.drawable != null }
        assertNotNull(image.drawable)
    }

    @Test
    fun aboutOpensWithTheAppsVersion() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The whole line is matched, including its prefix and spacing.
        assertEquals("Version : 1.0 (1)", about.findViewById<TextView>(R.id.tvAppVersion).text.toString())
    }

    @Test
    fun theSystemChecksMenuRerunsThemAndShowsTheirReport() {
        val check = Robolectric.buildActivity(SystemCheckActivity::class.java).setup().get()
        // RoboMenu collects the items that onCreateOptionsMenu adds, without needing an action
        // bar.
        val menu = org.robolectric.fakes.RoboMenu(check).also { check.onCreateOptionsMenu(it) }
        assertNotNull(menu.findItem(2))
        assertNotNull(menu.findItem(4))
        // The report shows as a MessageDialog only after the looper has run.
        check.onOptionsItemSelected(menu.findItem(3))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(check.supportFragmentManager.fragments.any { it is MessageDialog })
    }

    @Test
    fun theBulkDownloadProviderAnswersAQueryWithTheStoredAreas() {
        // Stores an area whose returned id the provider's first row must carry.
        val id = CacheMapDatabase.getInstance(app).createCacheMapInfo(app, "area", "Wellington", null, 0,
            BoundingBox(-41.2, 174.9, -41.4, 174.7), 10, 12, 1f)
        // The projection's order fixes the column indexes 0 and 1 read below.
        app.contentResolver.query(Uri.parse("content://com.miberen.nzmaps.free.bulkdownloads/bulkdownloads"),
            arrayOf("_id", "name"), null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals(id, c.getLong(0))
            assertEquals("Wellington", c.getString(1))
        }
    }
}
