package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.miberen.mapapp.tiles.TileProjection
import model.Waypoint
import java.io.File

/** A small map preview of one layer, centred on a place, optionally showing a waypoint there. */
open class TileMapPreviewFragment : Fragment(), TileMapViewCallback {

    /** Runs once the preview's map view has its size and first position. */
    fun interface MapViewReadyCallback {
        fun onMapViewReady(mapView: MapViewController)
    }

    /** Runs once a map fragment's view is ready. */
    fun interface Callback {
        fun onMapReady(mapView: ScreenTileMapView2)
    }

    /** Taps on the preview. */
    interface Listener {
        fun onSingleTapConfirmed(event: MotionEvent): Boolean
    }

    /** What the map shows and how it reacts. */
    class Config(
        var tiledMapLayer: TiledMapLayer?,
        var lat: Double,
        var lon: Double,
        var zoomLevel: Int,
        var offline: Boolean,
        var interactive: Boolean?,
        var showZoomControls: Boolean,
    ) {
        var baseLayer: TiledMapLayer? = null
        var showCenterCross = false
        var markerVisible = false
            private set
        var doDraw = true
        var cacheDir: File? = null
        var tapZoomEnabled = false
        var showZoomAnimation = false

        fun getLayer(): TiledMapLayer? = tiledMapLayer

        fun setMarkerVisible(visible: Boolean) {
            markerVisible = visible
        }

        fun setInteractive(enabled: Boolean) {
            interactive = enabled
        }

        /** Lets the layer go (e.g. close its file) once [owner] is destroyed. */
        fun attachTo(owner: LifecycleOwner) {
            owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    tiledMapLayer?.onDetach()
                }
            })
        }
    }

    private var mapView: ScreenTileMapView2? = null
    private var marker: ImageView? = null
    private var config: Config? = null
    private var listener: Listener? = null
    private var waypoint: Waypoint? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        return FrameLayout(ctx).apply {
            addView(ScreenTileMapView2(ctx, null).also { mapView = it })
            addView(ImageView(ctx).also {
                marker = it
                it.setImageResource(MapIconProvider.SymbolType.Waypoint.drawableRes)
                it.visibility = View.GONE
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    /** A config for the last used base map at [lat]/[lon], or null when no layer can be loaded. */
    fun createPreviewConfig(ctx: Context, lat: Double, lon: Double, zoom: Int): Config? {
        val layerId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("map.layer.id", 0)
        val layer = TileProjection.getTiledMapLayer(ctx, layerId, true) ?: return null
        return Config(layer, lat, lon, zoom, false, false, false)
    }

    fun applyConfig(ctx: Context, cfg: Config) {
        config = cfg
        val view = mapView ?: return
        view.setDoDraw(cfg.doDraw)
        view.initialize(ctx, cfg.cacheDir ?: MapAppUtils.getCacheRootDir(ctx), cfg.tiledMapLayer, this, cfg.lat, cfg.lon, cfg.zoomLevel)
        view.setOffline(cfg.offline)
        view.setTapZoomEnabled(cfg.tapZoomEnabled)
        view.setShowZoomAnimation(cfg.showZoomAnimation)
        setWaypoint(waypoint)
    }

    /** Switches the current config's map interaction on or off. */
    fun setInteractive(enabled: Boolean) {
        config?.setInteractive(enabled)
    }

    fun setListener(l: Listener?) {
        listener = l
    }

    /** The waypoint marked in the preview's centre when the config shows a marker. */
    fun setWaypoint(wp: Waypoint?) {
        waypoint = wp
        marker?.visibility = if (wp != null && config?.markerVisible == true) View.VISIBLE else View.GONE
    }

    override fun onMapTouch(event: MotionEvent): Boolean = config?.interactive != true

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean = listener?.onSingleTapConfirmed(event) ?: false
}
