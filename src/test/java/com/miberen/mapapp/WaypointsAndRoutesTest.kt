package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.featureinfo.RouteDetailFragment
import app.featureinfo.RouteInfoFragment
import app.routes.RouteStore
import app.routes.WaypointDatabase
import app.routing.model.RouteInstruction
import geo.BoundingBox
import geo.GeoPoint
import map.waypoint.WaypointOverlay
import model.Route
import model.RouteInfo
import model.Waypoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowStatFs
import overlays.NavRouteOverlay
import routecalc.RouteCalcFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class WaypointsAndRoutesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    init {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        prefs.edit().putBoolean("lic.accepted", true).putString("sdcard.cache.root", app.filesDir.absolutePath)
            .putLong("map.layer.id", 0).commit()
        // the waypoints of an earlier test's app are not this one's
        WaypointDatabase.release()
    }

    private fun waitFor(cond: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
    }

    private fun view(what: String, fill: Intent.() -> Unit) = Intent(app, NewZealandFMMapsActivity::class.java)
        .setAction(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", what).apply(fill)

    private fun openMap(intent: Intent = Intent(app, NewZealandFMMapsActivity::class.java)): ActivityController<NewZealandFMMapsActivity> {
        StartApp.hostServices(app)
        val controller = Robolectric.buildActivity(NewZealandFMMapsActivity::class.java, intent).setup()
        waitFor { controller.get().mapView.tiledMapLayer != null }
        StartApp.idle()
        return controller
    }

    private fun waypoint(name: String, lat: Double, lon: Double) =
        Waypoint(name, lat, lon, 0L).also { WaypointDatabase.getInstance(app).insertWaypoint(it, false) }.id

    private fun storedRoute(name: String, instructions: List<RouteInstruction>? = null): Long {
        val points = listOf(GeoPoint(-41.2900, 174.7800), GeoPoint(-41.2900, 174.7830), GeoPoint(-41.2870, 174.7830))
        return RouteStore.getInstance(app).saveRoute(Route(RouteInfo(-1L, name), BoundingBox.fromPoints(points), points, points, instructions))
    }

    @Test
    fun showingWaypointsByIdPutsTheirMarkersOnTheMapAndFramesThem() {
        prefs.edit().putInt("map.lat", -36_850_000).putInt("map.lon", 174_760_000).putInt("map.zoom", 10).commit()
        val a = waypoint("Alpha", -41.30, 174.70)
        val b = waypoint("Beta", -41.10, 175.00)
        val activity = openMap(view("com.miberen.view.wpoints_ids") { putExtra("wps_ids", longArrayOf(a, b)) }).get()
        val overlay = activity.getOverlayManager(-1)!!.getOverlay(2) as WaypointOverlay
        assertEquals(2, overlay.size())
        val center = activity.mapView.getMapCenter(null)
        assertEquals(-41.2, center.latitude, 0.05)
        assertEquals(174.85, center.longitude, 0.05)
    }

    @Test
    fun deletingFromAReusedWaypointSheetDeletesTheWaypointShown() {
        val a = waypoint("Alpha", -41.30, 174.70)
        val b = waypoint("Beta", -41.10, 175.00)
        val activity = openMap().get()
        activity.gestureHandler!!.showFeatureSheet(a)
        StartApp.idle()
        activity.gestureHandler!!.showFeatureSheet(b)
        StartApp.idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")!!
        sheet.requireView().findViewById<Button>(ViewIds.btMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(6))
        StartApp.idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { WaypointDatabase.getInstance(app).getWaypoint(b) == null }
        assertNull(WaypointDatabase.getInstance(app).getWaypoint(b))
        assertNotNull(WaypointDatabase.getInstance(app).getWaypoint(a))
    }

    @Test
    fun pinOnTheWaypointSheetStoresTheFlagAndShowsIt() {
        val a = waypoint("Alpha", -41.30, 174.70)
        val activity = openMap().get()
        activity.gestureHandler!!.showFeatureSheet(a)
        StartApp.idle()
        val pin = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")!!.requireView().findViewById<Button>(ViewIds.btPinned)
        // what the app's coroutines leave uncaught on the main thread
        val uncaught = ArrayList<Throwable>()
        val main = Thread.currentThread()
        val before = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            pin.performClick()
            waitFor { WaypointDatabase.getInstance(app).getWaypoint(a)!!.isPinned }
            StartApp.idle()
        } finally {
            main.uncaughtExceptionHandler = before
        }
        assertEquals(emptyList<Throwable>(), uncaught)
        assertEquals(app.getString(common.CommonStrings.labelPinned), pin.text.toString())
    }

    @Test
    fun unpaidTheAddModeRefusesAnEleventhWaypoint() {
        repeat(10) { waypoint("Hut $it", -41.30, 174.70 + it / 100.0) }
        val activity = openMap().get()
        shadowOf(activity).clickMenuItem(35)
        activity.gestureHandler!!.selectionActionMode!!.menu.performIdentifierAction(1, 0)
        StartApp.idle()
        assertEquals(10L, WaypointDatabase.getInstance(app).countWaypoints())
    }

    @Test
    fun theWaypointDetailsScreenOpens() {
        val a = waypoint("Alpha", -41.30, 174.70)
        val activity = Robolectric.buildActivity(WaypointDetailsActivity::class.java,
            Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", a)).setup().get()
        StartApp.idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("frag_map"))
    }

    @Test
    fun theWaypointListShowsARenameMadeWhileItWasBehind() {
        val a = waypoint("Alpha hut", -41.30, 174.70)
        val list = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup()
        StartApp.idle()
        val rows = (list.get().supportFragmentManager.fragments.single { it is WaypointListFragment }.requireView() as ViewGroup)
            .getChildAt(0) as android.widget.ListView
        fun shown() = (rows.adapter.getView(0, null, rows) as ViewGroup).findViewById<TextView>(android.R.id.text1).text.toString()
        assertEquals("Alpha hut", shown())

        // the list goes behind the waypoint's details, where it is renamed
        list.pause().stop()
        val details = Robolectric.buildActivity(WaypointDetailsActivity::class.java,
            Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", a)).setup().get()
        StartApp.idle()
        details.findViewById<View>(R.id.tv_name).performClick()
        StartApp.idle()
        val edit = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        edit.findViewById<android.widget.EditText>(R.id.name).setText("Alpha hut renamed")
        edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        StartApp.idle()

        // Back to the list
        list.restart().start().resume()
        StartApp.idle()
        assertEquals("Alpha hut renamed", shown())
    }

    @Test
    fun theRouteSheetAndTheRouteEditorOpen() {
        val id = storedRoute("Harbour walk")
        val controller = openMap(view("com.miberen.view.route") { putExtra("routeIds", longArrayOf(id)) })
        val activity = controller.get()
        waitFor { activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as RouteDetailFragment
        assertEquals("Harbour walk", sheet.requireView().findViewById<TextView>(R.id.tv_name).text.toString())

        controller.newIntent(view("com.miberen.edit.route") { putExtra("routeIds", longArrayOf(id)) })
        StartApp.idle()
        assertNotNull(activity.gestureHandler!!.routeSession)
    }

    @Test
    fun aCalculatedRouteIsSaved() {
        // the BRouter app computes the route (the host hands over its binder)
        prefs.edit().putString("routeprovider_id", "brouter_offline").commit()
        val before = RouteStore.getInstance(app).countRoutes()
        val points = arrayListOf(GeoPoint(-41.29, 174.78), GeoPoint(-41.28, 174.77))
        val activity = openMap(view("calc_route") { putParcelableArrayListExtra("agPoints", points) }).get()
        val calc = activity.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map") as RouteCalcFragment
        val save = StartApp.find(calc.requireView(), app.getString(R.string.routecalc_save)) as Button
        waitFor { save.isEnabled }
        save.performClick()
        StartApp.idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { RouteStore.getInstance(app).countRoutes() > before }
        assertEquals(before + 1, RouteStore.getInstance(app).countRoutes())
        // the next calculation keeps the one binding to the BRouter app
        nav.RouteRequesters.getRouteRequester(app)!!.getRouteRequester(app)
        assertEquals(1, shadowOf(app).boundServiceConnections.count { it.javaClass.name.startsWith("app.routing.BRouterServiceClient") })
    }

    @Test
    fun followingARouteShowsItOnTheNavigationOverlayAndTheNextInstructionAsFixesMove() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        fun turn(text: String, at: Int) = RouteInstruction().apply { this.text = text; startIndex = at; endIndex = at }
        val id = storedRoute("Harbour walk", listOf(turn("Turn left", 1), turn("Turn right", 2)))
        val activity = openMap().get()
        activity.gestureHandler!!.showRouteSheet(id)
        waitFor { (activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")?.view?.findViewById<TextView>(R.id.tv_name))?.text == "Harbour walk" }
        activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")!!.requireView().findViewById<Button>(R.id.bt_start_route).performClick()
        StartApp.idle()
        val route = (activity.getOverlayManager(-1)!!.getOverlay(29) as NavRouteOverlay).route!!
        // the navigated route's sheet (a tap on overlay 29 opens it) shows it
        RouteInfoFragment.setTrack(route)
        activity.supportFragmentManager.beginTransaction().add(ViewIds.bottom_sheet, RouteInfoFragment(), "route_info").commitNow()
        StartApp.idle()
        assertEquals("Harbour walk", activity.supportFragmentManager.findFragmentByTag("route_info")!!.requireView().findViewById<TextView>(R.id.tv_name).text)

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, lon: Double) {
            // a fix every 5 s, as the location manager gives them
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
            StartApp.idle()
        }
        fun instruction() = ((activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map")!!.requireView() as ViewGroup)
            .getChildAt(0) as TextView).text.toString()
        fix(-41.2900, 174.7800)
        fix(-41.2900, 174.7818)
        assertTrue(instruction(), instruction().startsWith("Turn left"))
        fix(-41.2900, 174.7830)
        // the turn passed, the next one beyond the alert distance: the panel shows none
        assertEquals("", instruction())
        fix(-41.2879, 174.7830)
        assertTrue(instruction(), instruction().startsWith("Turn right"))
        assertTrue(route.routePoints[1].isPassed)
    }

    @Test
    fun routeStoreRulesDeleteCopyImportAndExport() {
        val store = RouteStore.getInstance(app)
        val turn = RouteInstruction().apply { text = "Turn left"; type = RouteInstruction.InstructionType.entries[0]; startIndex = 1; endIndex = 1 }
        val id = storedRoute("Harbour walk", listOf(turn))
        val copy = store.copyRoute(id, false)
        assertEquals(1L, store.countInstructions(copy))
        store.deleteRoutes(longArrayOf(id))
        assertEquals(0L, store.countInstructions(id))

        val tcx = File(app.filesDir, "ride.tcx").apply {
            writeText("""<?xml version="1.0"?><TrainingCenterDatabase><Courses><Course><Name>Rimutaka ride</Name><Track>
                <Trackpoint><Position><LatitudeDegrees>-41.1</LatitudeDegrees><LongitudeDegrees>175.1</LongitudeDegrees></Position></Trackpoint>
                <Trackpoint><Position><LatitudeDegrees>-41.2</LatitudeDegrees><LongitudeDegrees>175.2</LongitudeDegrees></Position></Trackpoint>
                </Track></Course></Courses></TrainingCenterDatabase>""")
        }
        val imported = store.importFile(app, null, Uri.fromFile(tcx), null, null, null)!!
        assertEquals("Rimutaka ride", store.getRoute(imported[0])!!.name)

        val json = store.export(app, ExportFileUtils.ExportFormat.JSON, app.filesDir, "routes", longArrayOf(copy))!!
        assertTrue(json.name.endsWith(".json") && json.readText().contains("Harbour walk"))
    }
}
