package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.preference.PreferenceManager
import app.routes.LayerManager
import app.util.RouteMetrics
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.MapView
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.initMapView
import geo.BoundingBox
import geo.GeoPoint

/**
 * A style settings screen: the layout [layoutId] holds the preference fragment and a small map (`mapView`) that
 * previews the style on the last base map at the last map position. [onMapReady] comes once the map has its size;
 * preference changes reach [onSharedPreferenceChanged] while the screen is shown.
 */
abstract class BaseMapPreferenceActivity(@LayoutRes private val layoutId: Int) : BaseActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener, TileMapViewCallback {

    /** The preview map with its overlays. */
    inner class MapHost(private val mapView: ScreenTileMapView2) {
        private val overlayManager = OverlayManager(this@BaseMapPreferenceActivity, mapView)

        fun getMapView(): MapView = mapView

        fun getOverlayManager(): OverlayManager = overlayManager

        fun redraw() = mapView.invalidate()

        /** Centres the map on [bbox] at the largest zoom level showing all of it. */
        fun zoomToBox(bbox: BoundingBox) {
            mapView.setMapCenter(bbox.getCenter())
            mapView.canZoomTo(RouteMetrics.zoomLevelToFit(bbox, mapView.width, mapView.height))
            mapView.invalidate()
        }

        fun release() {
            overlayManager.releaseListeners()
            mapView.release()
        }
    }

    private lateinit var host: MapHost

    fun mapHost(): MapHost = host

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val mapView = findViewById<ScreenTileMapView2>(R.id.mapView)
        val layer = LayerManager.getInstance(this).getLayer(this, prefs.getLong("map.layer.id", 0L), fallback = true)
        val center = GeoPoint(GeoPoint.fromE6(prefs.getInt("map.lat", 0)), GeoPoint.fromE6(prefs.getInt("map.lon", 0)))
        host = MapHost(mapView)
        mapView.initMapView(this, MapAppUtils.getCacheRootDir(this), layer, this, center, prefs.getInt("map.zoom", 1))
    }

    override fun onResume() {
        super.onResume()
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        host.release()
        super.onDestroy()
    }

    /** A style preference was written by the preference fragment; the preview draws again. */
    fun updateStyle() = mapHost().redraw()
}
