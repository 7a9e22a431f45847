package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.routes.LayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        view.draw(Canvas(bitmap))
        return bitmap
    }

    @Test
    fun theStatusPanelTellsOfNoDataAtAZoomTheOverlayLacksAndItsTapZoomsIntoRange() {
        val activity = openMap()
        val map = activity.mapView
        val overlayInfo = LayerManager.getInstance(app).getLayers(true, true)
            .first { it.className == AtlTileCacheInfo.AtlContourLinesOverlay::class.java.name }
        activity.hasOverlay(overlayInfo, 0)
        waitFor { map.tiledOverlay != null }
        val overlay = map.tiledOverlay!!
        // the panel the overlay-opacity button shows over the map
        activity.supportFragmentManager.beginTransaction()
            .add(R.id.layerOverlayContainer, MapStatusFragment(), "frg_toverlay_state").commitNow()
        val panel = activity.findViewById<View>(R.id.layerOverlayContainer)
        val note = panel.findViewById<TextView>(R.id.note)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(note.text.isEmpty())
        assertEquals("(${overlay.minZoomLevel} - ${overlay.maxZoomLevel})", panel.findViewById<TextView>(R.id.zoomLevels).text)

        map.zoomTo(overlay.maxZoomLevel + 1)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(app.getString(R.string.noData), note.text.toString())
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.zoomLevels).visibility)

        // a tap asks whether to go where the overlay has data; yes zooms into its range
        panel.findViewById<View>(R.id.title).let { (it.parent as View).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(overlay.maxZoomLevel, map.zoomLevel)
    }

    @Test
    fun theUtmGridDraws() {
        val activity = openMap()
        val map = activity.mapView
        val plain = frames(map)
        prefs.edit().putString("list_gridoverlay_type", "utm").putBoolean("cb_gridoverlay_enabled", true).commit()
        shadowOf(Looper.getMainLooper()).idle()
        val grid = frames(map)
        var changed = 0
        for (x in 0 until map.width step 2) for (y in 0 until map.height step 2) {
            if (plain.getPixel(x, y) != grid.getPixel(x, y)) changed++
        }
        assertTrue("changed pixels: $changed", changed > 200)
    }
}
