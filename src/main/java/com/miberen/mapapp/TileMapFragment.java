/*
 * Hosts a ScreenTileMapView2 with zoom controls and a toolbar. The map is set up either from a
 * TileMapPreviewFragment.Config or, without one, from the last layer, centre and zoom saved in
 * default preferences. onCreateView inflates the views, configures the map and wires the zoom
 * buttons and the toolbar menu. The map view then calls back through TileMapViewCallback, and
 * onMapReady re-applies the pending config's centre and zoom. mapInitialized ensures initialize
 * runs once per view; onDestroyView clears it so a recreated view is initialized again.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.miberen.mapapp.core.CoordinateUtils;
import com.miberen.mapapp.tiles.TileProjection;
import com.miberen.mapapp.projection.Projection;
import com.miberen.mapapp.ui.SMZoomControls;

import app.util.FragmentNavigator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * Fragment showing a tile map that is set up from a {@link TileMapPreviewFragment.Config}.
 */
public final class TileMapFragment extends Fragment implements TileMapViewCallback {

    public static final TileMapFragment.Companion companion = new TileMapFragment.Companion((DefaultConstructorMarker) null);
    /**
     * Latest config from applyInitialConfig. It is kept so onCreateView can reconfigure a
     * recreated view and onMapReady can re-centre; while it is null the preference-based setup is
     * used.
     */
    private TileMapPreviewFragment.Config pendingConfig;
    /**
     * Run from onMapReady when set, receiving the ready map view.
     */
    private TileMapPreviewFragment.Callback pendingAction;
    private Toolbar toolbar;
    private OverlayManager overlayManager;
    /**
     * Set to true at the end of onMapReady.
     */
    private boolean ready;
    /**
     * True once mapView.initialize has run for the current view instance.
     */
    private boolean mapInitialized;
    private ScreenTileMapView2 mapView;
    public SMZoomControls zoomCtrls;

    @Override
    public void onMapReady(@NotNull MapViewController view) {
        // Centre and zoom are applied again once the map reports ready, in case values set during
        // initialization did not take effect.
        TileMapPreviewFragment.Config pendingConfig = this.pendingConfig;
        if (pendingConfig != null) {
            getMapView().setMapCenter(((TileMapPreviewFragment.Config) pendingConfig).getLat(), pendingConfig.getLon());
            getMapView().zoomTo(pendingConfig.getZoomLevel());
        }

        TileMapPreviewFragment.Callback pendingAction = this.pendingAction;
        if (pendingAction != null) {
            pendingAction.onMapReady(this.getMapView());
        }

        ready = true;
    }

    @Override
    public boolean onSingleTapConfirmed(@NotNull MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "e");
        // Returning false leaves taps unconsumed by this fragment.
        return false;
    }

    @Override
    public boolean onMapScroll(float x, float y) {
        return false;
    }

    /**
     * Item ids 1 and 2 are the ones the toolbar listener in onCreateView switches on; keep them in
     * sync.
     */
    private void addMenuItems(Menu menu) {
        menu.add(0, 1, 0, StringIds.layers).setIcon(DrawableIds.ic_layers).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, StringIds.open_map).setIcon(IconProvider.INSTANCE.getIconResId(0)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onMapTouch(@NotNull MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Whether the touch is intercepted depends only on the pending config.
        return shouldInterceptTouch(event);
    }

    @Override
    public void onHeadingChanged(float angle) {
    }

    public void onMapScaleChanged(float scale) {
    }

    @Override
    public void onZoomChanged(int newZoomLevel) {
        // Keeps the enabled state of the buttons in step with zoom changes made by the map itself.
        updateZoomControls(newZoomLevel);
    }

    @Override
    public void onProjectionChanged(@NotNull Projection newProjection) {
        Intrinsics.checkNotNullParameter(newProjection, "newProjection");
    }

    /**
     * Must run after onCreateView: applyConfig uses getMapView, which throws while the view is
     * unset. The config is also kept for onMapReady and later view recreation.
     */
    public final void applyInitialConfig(@NotNull Context ctx, @NotNull TileMapPreviewFragment.Config initConfig) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(initConfig, "initConfig");

        applyConfig(initConfig);
        pendingConfig = initConfig;
    }

    /**
     * Returns true only when a config exists and its interactive flag is not Boolean true, so both
     * false and null block touches. With no config, touches always pass through. For example, a
     * config with interactive = null returns true.
     */
    public boolean shouldInterceptTouch(@NotNull MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");

        return (TileMapPreviewFragment.Config) pendingConfig != null && !Intrinsics.areEqual(((TileMapPreviewFragment.Config) pendingConfig).getInteractive(), (Object) true);
    }

    /**
     * Requires the map view to exist, since getMapView throws before onCreateView has assigned it.
     */
    private void applyConfig(TileMapPreviewFragment.Config cfg) {
        Context ctx = requireContext();
        Intrinsics.checkNotNullExpressionValue(ctx, "requireContext()");

        // initialize runs only once per view; later calls only update offline mode, center,
        // zoom and display options.
        ScreenTileMapView2 mapView = this.getMapView();
        if (!mapInitialized) {
            mapView.setDoDraw(cfg.getDoDraw());

            File storageFolder;
            // The config's cache directory takes precedence; otherwise tiles go under the app's
            // cache root directory.
            if (cfg.getCacheDir() != null) {
                storageFolder = (File) cfg.getCacheDir();
            } else {
                Context applicationContext = ctx.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "ctx.applicationContext");
                storageFolder = MapAppUtils.INSTANCE.getCacheRootDir(applicationContext);
            }

            Intrinsics.checkNotNull(storageFolder);
            // This fragment is registered as the view's callback, which is how onMapReady and the
            // zoom and touch events arrive here.
            mapView.initialize(ctx, storageFolder, cfg.getTiledMapLayer(), (TileMapViewCallback)this, cfg.getLat(), cfg.getLon(), cfg.getZoomLevel());
            mapInitialized = true;
        }
        // These settings run on every call, so a later config can change the centre, zoom, offline
        // mode and tap-zoom without re-initializing.
        mapView.setOffline(cfg.getOffline());
        mapView.setTapZoomEnabled(cfg.getTapZoomEnabled());
        mapView.setMapCenter(cfg.getLat(), cfg.getLon());
        mapView.zoomTo(cfg.getZoomLevel());
        mapView.setShowZoomAnimation(cfg.getShowZoomAnimation());

        if (!cfg.getShowZoomControls()) {
            // 8 is View.GONE, so the controls are removed from layout, not merely hidden.
            this.getZoomCtrls().setVisibility(8);
        }

    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View v = inflater.inflate(LayoutIds.fragment_tile_map, container, false);

        View findViewById = v.findViewById(ViewIds.mapview);
        Intrinsics.checkNotNullExpressionValue(findViewById, "v.findViewById(R.id.mapview)");
        mapView = (ScreenTileMapView2) findViewById;

        findViewById = v.findViewById(ViewIds.zoom_controls);
        Intrinsics.checkNotNullExpressionValue(findViewById, "v.findViewById(R.id.zoom_controls)");
        setZoomCtrls((SMZoomControls) findViewById);
        findViewById = v.findViewById(ViewIds.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "v.findViewById(R.id.toolbar)");
        toolbar = (Toolbar) findViewById;

        // With a pending config the view is rebuilt from it. Otherwise the last saved layer,
        // centre and zoom are restored from preferences, and a layer list child fragment is added.
        TileMapPreviewFragment.Config config = pendingConfig;
        if (config != null) {
            applyConfig(config);
        } else {
            Context context = requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // -1 is the fallback when no layer id was saved; the layer is then resolved by
            // TileProjection.
            long lastMapLayerId = prefs.getLong("map.layer.id", -1);
            TiledMapLayer mapLayer = TileProjection.INSTANCE.getTiledMapLayer(context, lastMapLayerId, true);
            CoordinateUtils.Companion coords = CoordinateUtils.Companion;
            // Latitude and longitude are stored as ints and converted to degrees here; missing
            // values default to 0, as does zoom.
            double lat = coords.toDegrees(prefs.getInt("map.lat", 0));
            double lon = coords.toDegrees(prefs.getInt("map.lon", 0));
            int zoomLevel = prefs.getInt("map.zoom", 0);
            this.getMapView().initialize(context, MapAppUtils.INSTANCE.getCacheRootDir(context), mapLayer, this, lat, lon, zoomLevel);

            this.getChildFragmentManager().beginTransaction().add(ViewIds.fragment_container, (Fragment) (new LayerListFragmentBase())).commit();
        }

        this.getZoomCtrls().setOnZoomClickListener(new SMZoomControls.OnZoomClickListener() {
            @Override
            public boolean onZoomLevelLongClick() {
                return false;
            }

            @Override
            public void onZoomLevelClick() {
            }

            @Override
            public void onZoomIn() {
                // zoomIn reports whether the level changed; the controls are updated only then,
                // using the level read back from the map.
                if (TileMapFragment.this.getMapView().zoomIn(null)) {
                    TileMapFragment.notifyZoomChanged(TileMapFragment.this, TileMapFragment.this.getMapView().getZoomLevel());
                }

            }

            @Override
            public void onZoomOut() {
                if (TileMapFragment.this.getMapView().zoomOut(null)) {
                    TileMapFragment.notifyZoomChanged(TileMapFragment.this, TileMapFragment.this.getMapView().getZoomLevel());
                }

            }
        });
        // The application context is passed so the overlay manager does not hold a reference to
        // the activity.
        Context appContext = requireContext().getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "requireContext().applicationContext");
        ScreenTileMapView2 mapView = this.getMapView();
        overlayManager = new OverlayManager(appContext, mapView);
        Toolbar bar = this.toolbar;
        if (bar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        Menu menu = bar.getMenu();
        Intrinsics.checkNotNullExpressionValue(menu, "toolbar.menu");
        addMenuItems(menu);
        bar = this.toolbar;
        if (bar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                boolean handled;
                switch (item.getItemId()) {
                    case 1:
                        // Opens the layer tabs as a dialog tagged "layerToggle".
                        FragmentNavigator.INSTANCE.showDialog(TileMapFragment.this.getActivity(), new LayerTabsFragment(), "layerToggle");
                        handled = true;
                        break;
                    case 2:
                        FragmentActivity activity = TileMapFragment.this.getActivity();
                        // The map is opened only when the host activity is a MapProvider, but the
                        // click counts as handled either way.
                        if (activity instanceof MapProvider) {
                            MapNavigator.INSTANCE.openMap(activity, ((MapProvider) activity).getMapParams());
                        }

                        handled = true;
                        break;
                    default:
                        // Other item ids return false so the toolbar can pass them on.
                        handled = false;
                }

                return handled;
            }
        };
        bar.setOnMenuItemClickListener(menuListener);
        return (View) v;
    }

    /**
     * Throws UninitializedPropertyAccessException if called before onCreateView has assigned the
     * view.
     */
    public final ScreenTileMapView2 getMapView() {
        ScreenTileMapView2 view = mapView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        return view;
    }

    /**
     * Static entry point used by the anonymous zoom listener to refresh the controls.
     */
    public static final void notifyZoomChanged(TileMapFragment fragment, int zoom) {
        fragment.updateZoomControls(zoom);
    }

    private void updateZoomControls(int zoom) {
        // With no layer the controls are left unchanged, because the zoom limits come from the
        // layer.
        TiledMapLayer mapLayer = this.getMapView().getTiledMapLayer();
        if (mapLayer != null) {
            SMZoomControls zoomControls = this.getZoomCtrls();
            // Zoom-in is enabled below the layer's maximum. Zoom-out is enabled above its minimum,
            // or while over-zoomed. With min 2 and max 18, zoom 18 disables zoom-in only, and zoom
            // 2 with over-zoom step 0 disables zoom-out only.
            zoomControls.setIsZoomInEnabled(zoom < mapLayer.getMaxZoomLevel());
            zoomControls.setIsZoomOutEnabled(zoom > mapLayer.getMinZoomLevel() || this.getMapView().getOverZoomStep() > 0);
            zoomControls.setZoomLevel(zoom);
        }

    }

    public final SMZoomControls getZoomCtrls() {
        SMZoomControls controls = zoomCtrls;
        if (controls == null) {
            Intrinsics.throwUninitializedPropertyAccessException("zoomCtrls");
        }

        return controls;
    }

    public final void setZoomCtrls(@NotNull SMZoomControls controls) {
        Intrinsics.checkNotNullParameter(controls, "<set-?>");
        zoomCtrls = controls;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is stopped before it is released.
        this.getMapView().stop();
        this.getMapView().release();
        // Reset so the next view's applyConfig calls initialize again.
        mapInitialized = false;
    }

    /**
     * Available only after onCreateView has created the manager; before that it throws.
     */
    public final OverlayManager getOverlayManager() {
        OverlayManager manager = overlayManager;
        if (manager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("overlayManager");
        }

        return manager;
    }

    /**
     * Companion objects
     */
    public static final class Companion {
        /**
         * Holds no state; it exists only for the static companion field.
         */
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
