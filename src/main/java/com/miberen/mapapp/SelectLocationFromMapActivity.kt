/*
 * Lets the user pick a location by panning a tile map and returns the map center to the caller.
 * onCreate takes the layer id and the starting center from intent extras when they are present,
 * otherwise from the default shared preferences. It then builds a preview config at zoom 12 with a
 * center cross and hands it to the map fragment. The confirm button reads the map view's current
 * center, puts it into the launching intent under "location" and finishes with RESULT_OK.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import layers.AccuracyOverlay as AddWaypointOverlay
import com.miberen.mapapp.tiles.TileProjection
import geo.GeoPoint
import com.google.android.material.floatingactionbutton.FloatingActionButton

class SelectLocationFromMapActivity : AppCompatActivity() {

    private lateinit var mapFrag: TileMapFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_location_from_map)

        mapFrag = supportFragmentManager.findFragmentById(R.id.mapview) as TileMapFragment

        val tp = TileProjection.getInstance(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // An explicit layer extra wins over the stored preference, and either source falls back to
        // -1 when its key is absent.
        val layerId = if (intent.hasExtra(KEY_LAYER_ID)) {
            intent.getLongExtra(KEY_LAYER_ID, -1)
        } else {
            prefs.getLong(KEY_PREF_MAP_LAYER_ID, -1)
        }

        val center = GeoPoint()
        // If the extra is present but holds null, center stays as the freshly built GeoPoint and
        // the preferences are not consulted at all.
        if (intent.hasExtra(KEY_INIT_CENTER)) {
            (intent.getParcelableExtra<GeoPoint>(KEY_INIT_CENTER))?.let {
                center.copyFrom(it)
            }
        } else {
            // Preferences hold the position as integers, converted with microDegreeToDegree before
            // use; missing keys give 0 for both.
            val lat = prefs.getInt(KEY_PREF_MAP_LAT, 0)
            val lon = prefs.getInt(KEY_PREF_MAP_LON, 0)
            center.setLatLon(GeoPoint.microDegreeToDegree(lat), GeoPoint.microDegreeToDegree(lon))
        }

        val l = tp.getTiledMapLayer(this, layerId, true)!!

        val initZoomLevel = 12
        val config = TileMapPreviewFragment.Config(l, center.latitude, center.longitude, initZoomLevel, false, true, true)
        config.baseLayer = config.getLayer()

        config.showCenterCross = true

        mapFrag.applyInitialConfig(this, config)

        val mcMarkers = mapFrag.getOverlayManager().getOverlay(1) as AddWaypointOverlay

        findViewById<FloatingActionButton>(R.id.fab_confirm).setOnClickListener {
            // The result is wherever the map is centred when the button is tapped, under the
            // center cross, not the initial center.
            val pos = mapFrag.getMapView().getMapCenter()
            // The launching intent is reused as the result intent, so the caller gets its own
            // extras back along with "location".
            intent.putExtra("location", pos)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    companion object {
        private const val KEY_LAYER_ID = "layerId"
        private const val KEY_INIT_CENTER = "init_center"
        private const val KEY_PREF_MAP_LAYER_ID = "map.layer.id"
        private const val KEY_PREF_MAP_LAT = "map.lat"
        private const val KEY_PREF_MAP_LON = "map.lon"
    }
}
