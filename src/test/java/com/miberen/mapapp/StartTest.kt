/*
 * Checks the start screen's two paths: the first start with its licence and cache root dialogs,
 * and later starts that go straight to the map. The start screen runs its initialisation on
 * another thread, so nextStarted pumps the main looper and sleeps until an activity is launched.
 * Preferences written by the flow are then checked: the accepted licence, the cache root, the map
 * scale and the start counter "app_sc".
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.dlg.CacheRootDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The maps subfolder gets its own stats because it is the cache root chosen in the first test,
     * and its free-space check reads that path.
     */
    init {
        // the device has 200 MB free on its storage
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        ShadowStatFs.registerStats(File(app.filesDir, "maps"), 100_000, 50_000, 50_000)
    }

    /** Runs the main looper until the app has started its next screen (the init task runs on its own thread). */
    private fun nextStarted(activity: MapAppStartActivity): Intent? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun firstStartAsksForTheLicenceAndTheCacheRootThenOpensTheMap() {
        // Without preferences set, setup shows the licence fragment under the tag "lic".
        val activity = Robolectric.buildActivity(MapAppStartActivity::class.java).setup().get()
        val licence = activity.supportFragmentManager.findFragmentByTag("lic")
        assertNotNull(licence)

        val accept = (licence!!.requireView() as android.view.ViewGroup).findViewsWithText("Accept")
        accept.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getBoolean("lic.accepted", false))
        val dlg = activity.supportFragmentManager.findFragmentByTag("dlg.cache_root") as DialogFragment
        assertTrue(dlg is CacheRootDialogFragment && dlg.dialog!!.isShowing)

        val root = File(app.filesDir, "maps")
        // Calls the dialog's callback directly instead of tapping a choice in the dialog.
        activity.onCacheRootSelected(root)
        val next = nextStarted(activity)!!
        assertEquals(NewZealandFMMapsActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("frst.strt", false))
        assertEquals(root.absolutePath, prefs.getString("sdcard.cache.root", null))
        assertTrue(prefs.contains("map.scale"))
        // On a first start the counter goes from absent to 1.
        assertEquals(1, prefs.getInt("app_sc", 0))
    }

    @Test
    fun laterStartsGoStraightToTheMapAndHandOnAKnownAction() {
        // The stored licence version equals the current terms version, so no licence screen is
        // shown. The counter starts at 4, so a start makes it 5.
        prefs.edit().putBoolean("lic.accepted", true).putInt("lic.version", LicenseManager.TERMS_VERSION)
            .putString("sdcard.cache.root", app.filesDir.absolutePath).putInt("app_sc", 4).commit()
        val intent = Intent("start_locate_me").setClass(app, MapAppStartActivity::class.java)
        val activity = Robolectric.buildActivity(MapAppStartActivity::class.java, intent).setup().get()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("lic"))
        val next = nextStarted(activity)!!
        // The start screen passes the known action it received on to the map under "as_action".
        assertEquals("start_locate_me", next.getStringExtra("as_action"))
        assertEquals(false, next.hasExtra("frst.strt"))
        assertEquals(5, prefs.getInt("app_sc", 0))
    }
}

/**
 * Returns the first view found by View.findViewsWithText, using that method's matching rules.
 * first() throws if nothing matches, which fails the test.
 */
private fun android.view.ViewGroup.findViewsWithText(text: String): android.view.View {
    val out = ArrayList<android.view.View>()
    findViewsWithText(out, text, android.view.View.FIND_VIEWS_WITH_TEXT)
    return out.first()
}
