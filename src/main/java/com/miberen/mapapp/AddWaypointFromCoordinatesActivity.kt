/*
 * Lets the user type a position and stores it as a waypoint. onCreate fills the fields once, from
 * a passed waypoint or a lat/lon pair. save runs the text through parseCoordinates, writes the
 * waypoint to WaypointDatabase on the IO dispatcher, then opens the main map on the new id.
 * parseCoordinates reads either two separate angles or, with longitude blank, one line through the
 * search providers.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import app.routes.WaypointDatabase
import app.util.Angle
import geo.BoundingBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import location.search.CoordinateSearchProvider
import location.search.MgrsSearchProvider
import model.Waypoint
import java.util.Locale
import kotlin.math.abs

/**
 * Adds a waypoint from typed coordinates: latitude and longitude in decimal degrees or degrees, minutes
 * and seconds, or one line holding both or an MGRS reference. Starts from "coords.latlon" (lat, lon) or
 * from a prepared waypoint "wp" (a point tapped on the map); after saving it shows the waypoint on the map.
 */
class AddWaypointFromCoordinatesActivity : BaseActivity() {

    private lateinit var etName: EditText
    private lateinit var etDesc: EditText
    private lateinit var etLat: EditText
    private lateinit var etLon: EditText
    /**
     * When set, save updates this object instead of building a new Waypoint.
     */
    private var waypoint: Waypoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_waypoint_coords)
        setTitle(R.string.addWaypointTitle)
        etName = findViewById(R.id.et_wp_name)
        etDesc = findViewById(R.id.et_wp_desc)
        etLat = findViewById(R.id.et_wp_lat)
        etLon = findViewById(R.id.et_wp_lon)
        findViewById<Button>(R.id.bt_wp_save).setOnClickListener { save() }

        // Fields are filled only on the first creation, not when the activity is recreated.
        if (savedInstanceState == null) {
            waypoint = intent.getParcelableExtra("wp")
            // A passed waypoint wins over "coords.latlon"; its position fills the lat/lon fields.
            val latLon = waypoint?.let { doubleArrayOf(it.latitude, it.longitude) }
                ?: intent.getDoubleArrayExtra("coords.latlon")
            waypoint?.let {
                etName.setText(it.name)
                etDesc.setText(it.description)
            }
            // Guards against a missing extra or an array with fewer than two values.
            if (latLon != null && latLon.size >= 2) {
                // Locale.US keeps '.' as the decimal mark, e.g. -41.2865 becomes "-41.286500".
                etLat.setText(String.format(Locale.US, "%.6f", latLon[0]))
                etLon.setText(String.format(Locale.US, "%.6f", latLon[1]))
            }
        }
    }

    private fun save() {
        // Any parse failure is reported on the latitude field, even when the longitude is at
        // fault.
        val latLon = parseCoordinates(this, etLat.text.toString(), etLon.text.toString())
        if (latLon == null) {
            etLat.error = getString(R.string.invalidFormat)
            return
        }
        // Checked only after the input parsed, so bad input gets its error first; true stops the
        // save.
        if (MapAppUtils.checkTrialAndNotify(this)) return

        val ctx = applicationContext
        // Text is read here on the main thread, before the coroutine moves to IO.
        val name = etName.text.toString().trim()
        val desc = etDesc.text.toString().trim()
        lifecycleScope.launch {
            val wpId = withContext(Dispatchers.IO) {
                val db = WaypointDatabase.getInstance(ctx)
                val wp = waypoint ?: Waypoint(name, latLon[0], latLon[1], System.currentTimeMillis())
                // An empty name is replaced by a unique name the database derives from the generic
                // "waypoint" label.
                wp.name = name.ifEmpty { db.createUniqueName(ctx.getString(R.string.waypoint)) }
                wp.latitude = latLon[0]
                wp.longitude = latLon[1]
                // A blank description is stored as null, not as an empty string.
                wp.description = desc.ifEmpty { null }
                db.addWaypoint(wp, true)
            }
            // -1 means nothing was stored: the map is skipped, but the screen still closes.
            if (wpId != -1L) showOnMap(wpId)
            finish()
        }
    }

    private fun showOnMap(wpId: Long) {
        startActivity(Intent(this, MapAppSpecificsProvider.getInstance(this).getMainActivityClass()).apply {
            action = Intent.ACTION_VIEW
            // Reuses a running main activity and clears the screens above it.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            putExtra("wps_ids", longArrayOf(wpId))
        })
    }

    companion object {
        /**
         * Optional sign, digits and an optional fraction with '.' or ','. "12,5" matches;
         * "12°30'N" does not and goes to parseDms.
         */
        private val DECIMAL = Regex("[-+]?\\d+([.,]\\d+)?")

        /**
         * Reads [latText] and [lonText] as one angle each (decimal or degrees/minutes/seconds with
         * N/S/E/W); with [lonText] empty, [latText] is read by the search's coordinate and MGRS parsers.
         * Returns (lat, lon), or null when the text is not a valid position.
         */
        fun parseCoordinates(ctx: Context, latText: String, lonText: String): DoubleArray? {
            val latLon = if (lonText.isBlank()) {
                val term = latText.trim()
                // The sequence is lazy, so the MGRS provider is asked only when the coordinate
                // provider finds nothing.
                val place = sequenceOf(CoordinateSearchProvider(), MgrsSearchProvider())
                    .mapNotNull { it.search(ctx, term, BoundingBox(), null)?.firstOrNull() }.firstOrNull()
                    ?: return null
                doubleArrayOf(place.latitude, place.longitude)
            } else {
                // Either angle failing makes the whole result null.
                doubleArrayOf(parseAngle(latText) ?: return null, parseAngle(lonText) ?: return null)
            }
            // Also applies to search results, e.g. a latitude of 95 gives null.
            return latLon.takeIf { abs(it[0]) <= 90.0 && abs(it[1]) <= 180.0 }
        }

        private fun parseAngle(text: String): Double? = try {
            val t = text.trim()
            // Text without any digit, such as "N", is rejected before either parser runs.
            if (t.none { it.isDigit() }) null
            else if (t.matches(DECIMAL)) Angle.parseDecimal(t).getDecimalDegrees() else Angle.parseDms(t).getDecimalDegrees()
        } catch (e: NumberFormatException) {
            null
        }
    }
}
