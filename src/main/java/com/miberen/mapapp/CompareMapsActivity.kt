package com.miberen.mapapp

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.preference.PreferenceManager
import app.routes.LayerManager
import com.miberen.mapapp.tiles.TileProjection

/**
 * Compares two layers: the map shows the chosen map layer with the chosen overlay over it; beside
 * it two lists ([CompareLayersFragment]) choose them. It opens on the map's last layer and place.
 */
class CompareMapsActivity : BaseActivity(), TileMapViewCallback {

    lateinit var mapView: ScreenTileMapView2
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.compare_maps)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        mapView = findViewById(R.id.mapView)
        mapView.initialize(
            this, MapAppUtils.getCacheRootDir(this), TileProjection.getTiledMapLayer(this, prefs.getLong("map.layer.id", 0)),
            this, prefs.getInt("map.lat", 0) / 1e6, prefs.getInt("map.lon", 0) / 1e6, prefs.getInt("map.zoom", 8)
        )
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.mapLayers, CompareLayersFragment())
                .add(R.id.overlays, CompareLayersFragment().apply { arguments = bundleOf("mode" to 1) })
                .commit()
        }
    }

    /** Shows the layer of [layerInfo] as the map layer. */
    fun selectMapLayer(layerInfo: LayerManager.LayerInfo) {
        mapView.setTiledMapLayer(LayerManager.getInstance(this).getLayer(this, layerInfo.id))
        mapView.refreshTiles()
    }

    /** Shows the layer of [layerInfo] over the map layer. */
    fun selectOverlay(layerInfo: LayerManager.LayerInfo) {
        mapView.setTiledOverlay(LayerManager.getInstance(this).getLayer(this, layerInfo.id))
        mapView.refreshTiles()
    }
}
