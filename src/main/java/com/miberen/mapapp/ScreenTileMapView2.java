/*
 * Renders a tile map inside an Android view and serves as the map controller that overlays project
 * and pan through. Its state is a centre, an integer zoom level, a base scale and a rotation;
 * updateMatrix turns scale and rotation into a matrix about the view centre, and projection, tile
 * ranges and gestures all go through that matrix or its inverse. renderFrame draws the base
 * layer's tiles, then the tiled overlay's, then the ground and upper overlay lists. Tiles missing
 * from the memory cache are requested through the loader, whose notifyChanged either records a
 * failure or just redraws. Zoom past a layer's last level magnifies its tiles by powers of two.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.miberen.mapapp.projection.DefaultProjection;
import com.miberen.mapapp.projection.Projection;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import drawing.DrawingContainer;
import geo.BoundingBox;
import geo.GeoPoint;
import geo.GeoPoint3;
import geo.ScreenPoint;

/**
 * The map view: draws the tiles of the active layer (and of a tiled overlay layer) for the current
 * centre and zoom, then the overlays; pans by drag and D-pad, zooms by pinch, keys, buttons and
 * double tap, rotates by two fingers. Tiles come from the layer through a {@link TileLoader2} into
 * a memory cache; the loader reports back through {@link OverlayListener}.
 */
public class ScreenTileMapView2 extends View implements MapViewController, OverlayListener {

    private static final String TAG = "ScreenTileMapView2";
    /** Flag bits for {@link #setFlag}. */
    public static final int FLAG_ROTATE = 8;
    /**
     * FLAG_OVERZOOM allows up to MAX_OVERZOOM levels past the layer; FLAG_OVERLAYS_ON_ZOOM keeps
     * overlays drawn while an animation runs.
     */
    public static final int FLAG_OVERZOOM = 16;
    public static final int FLAG_OVERLAYS_ON_ZOOM = 32;
    /** The base scale ("map.scale") may be set. */
    public static final int FLAG_SCALE = 64;
    /** Zoom levels shown beyond a layer's last level, by magnifying its tiles. */
    private static final int MAX_OVERZOOM = 3;
    /**
     * The last level of layers that report none (zero or less), and the limit of
     * getUniqueTileZoomLevel.
     */
    private static final int MAX_ZOOM = 22;
    /**
     * How many lower levels drawFallback searches for a cached ancestor tile.
     */
    private static final int FALLBACK_LEVELS = 4;

    private TileMapViewCallback callback;
    /**
     * Where requestTile looks for tile files already on disk.
     */
    private File cacheRoot;
    private TiledMapLayer layer;
    private TiledMapLayer tiledOverlay;
    private Projection projection = new DefaultProjection();
    private TileLoader2 loader;
    private final TileMemoryCache memCache = new TileMemoryCache();
    /**
     * Cache keys of tiles that failed or have no source; requestTile skips them. Every access
     * locks the set itself.
     */
    private final HashSet<String> failedKeys = new HashSet<>();

    private double centerLat;
    private double centerLon;
    /**
     * Kept within clampZoom's range by init, setTiledMapLayer and setZoomLevel.
     */
    private int zoomLevel;
    /**
     * Extra magnification inside one zoom level; pinching keeps it between 1 and 2 except at the
     * zoom limits (see onScale).
     */
    private float baseScale = 1f;
    /**
     * Degrees in 0..360; the map is drawn turned by its negative.
     */
    private float mapRotation;

    /**
     * All four flags start on.
     */
    private int flags = FLAG_ROTATE | FLAG_OVERZOOM | FLAG_OVERLAYS_ON_ZOOM | FLAG_SCALE;
    /** Debug display: bit 1 outlines each tile, bit 2 labels it with zoom/x/y. */
    private int displayMode;
    private Paint debugPaint;
    private boolean offline;
    /**
     * False makes renderFrame draw nothing at all, not even the background.
     */
    private boolean doDraw = true;
    private boolean tapZoomEnabled = true;
    private boolean showZoomAnimation;
    private boolean ready;
    /**
     * Above zero, each frame is clipped to a rounded rectangle of this radius.
     */
    private float roundedCornersRadius;

    /**
     * Both lists are kept in ascending draw order by addOverlayToLayer; ground overlays draw
     * before the others, and only the upper list gets touches and taps.
     */
    private final List<DrawingContainer> groundOverlays = new ArrayList<>();
    private final List<DrawingContainer> overlays = new ArrayList<>();

    /**
     * The running animation set, started at animationStart in wall-clock ms; zooming is true while
     * any animation runs, pans included.
     */
    private AnimationSet animation;
    private long animationStart;
    private boolean zooming;
    /**
     * Non-null only while overlays draw, so drawBitmap reaches the current frame's canvas.
     */
    private Canvas frameCanvas;

    private final MapGestureDetector gestures;
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    /**
     * Scratch for the four view corners as x,y pairs in drawTiles.
     */
    private final float[] pts = new float[8];
    private final double[] px = new double[2];
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint overlayTilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused per tile: dst is the tile's screen rectangle, also outlined by drawTileDebug, and src
     * the part of an ancestor tile drawFallback magnifies.
     */
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final Path clip = new Path();
    private final GeoPoint tmpGeo = new GeoPoint();
    private final ScreenPoint tmpScreen = new ScreenPoint();

    public ScreenTileMapView2(Context context) {
        this(context, null);
    }

    public ScreenTileMapView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focus lets the D-pad and zoom keys reach onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        gestures = new MapGestureDetector(context, new Gestures());
    }

    // ---- set-up and life cycle

    @Override
    public void init(Context ctx, File basePath, TiledMapLayer tileLayer, TileMapViewCallback callback,
                     double startLat, double startLon, int startZoom) {
        this.callback = callback;
        this.cacheRoot = basePath;
        // The loader is made once and survives later init calls; its pool has at least 4 threads,
        // more on devices with more cores.
        if (loader == null) {
            int pool = Math.max(4, Runtime.getRuntime().availableProcessors());
            loader = new TileLoader2(ctx, memCache, ctx.getCacheDir(), basePath, pool);
        }
        centerLat = startLat;
        centerLon = startLon;
        // The layer must be set before the zoom is clamped, since clampZoom reads the layer's
        // levels.
        setTiledMapLayer(tileLayer);
        zoomLevel = clampZoom(startZoom);
        // Readiness needs both the callback and a laid-out size; whichever of init and
        // onSizeChanged comes last fires onMapReady.
        maybeReady();
        invalidate();
    }

    public void initialize(Context ctx, File basePath, TiledMapLayer tileLayer, TileMapViewCallback callback,
                           double startLat, double startLon, int startZoom) {
        init(ctx, basePath, tileLayer, callback, startLat, startLon, startZoom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The matrix pivots on the view centre, so it has to follow the size.
        updateMatrix();
        maybeReady();
    }

    private void maybeReady() {
        // ready stays true until dispose, so onMapReady fires at most once until then.
        if (!ready && callback != null && getWidth() > 0 && getHeight() > 0) {
            ready = true;
            callback.onMapReady(this);
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void detachListeners() {
        // Without a callback the view no longer reports zoom, heading, touches or readiness to a
        // host.
        callback = null;
    }

    /** Stops loading tiles; the view can go on drawing what it has. */
    public void stop() {
        // Pending requests are cancelled; the memory cache is left as it is.
        if (loader != null) loader.cancelAll(true);
    }

    /** Stops loading, drops the tiles and overlays and forgets the host. */
    @Override
    public void dispose() {
        // The animation and the loader stop first, each overlay is detached, then the tile cache
        // is emptied; clearing ready lets a later init on a laid-out view fire onMapReady again.
        stopAnimation();
        if (loader != null) {
            loader.shutdownExecutor();
            loader = null;
        }
        for (DrawingContainer dc : groundOverlays) dc.detach();
        for (DrawingContainer dc : overlays) dc.detach();
        groundOverlays.clear();
        overlays.clear();
        memCache.evictAll();
        callback = null;
        ready = false;
    }

    public void release() {
        dispose();
    }

    public void destroy() {
        dispose();
    }

    // ---- layers

    @Override
    public TiledMapLayer getTiledMapLayer() {
        return layer;
    }

    @Override
    public void setTiledMapLayer(TiledMapLayer newLayer) {
        // Requests of the old layer are cancelled only when the layer really changes.
        if (loader != null && layer != newLayer) loader.cancelAll(true);
        layer = newLayer;
        // A layer without its own projection gets the default one.
        Projection p = newLayer != null && newLayer.getProjection() != null ? newLayer.getProjection() : new DefaultProjection();
        // The host hears of a projection change only when the SRID differs, not for each new
        // projection object.
        boolean changed = p.getSrid() != projection.getSrid();
        projection = p;
        synchronized (failedKeys) {
            // Failures recorded for the old layer are forgotten, so the new one gets a fresh try.
            failedKeys.clear();
        }
        // The zoom is re-clamped to the new layer's range, e.g. 19 drops to 16 on a layer ending
        // at 13 with overzoom on.
        zoomLevel = clampZoom(zoomLevel);
        if (changed && callback != null) callback.onProjectionChanged(p);
        // The listener reloads tiles once the layer learns its tile server.
        if (newLayer != null) newLayer.checkForUpdate(getContext(), tileServerListener);
        invalidate();
    }

    @Override
    public TiledMapLayer getTiledOverlay() {
        return tiledOverlay;
    }

    public void setTiledOverlay(TiledMapLayer overlay) {
        tiledOverlay = overlay;
        if (overlay != null) overlay.checkForUpdate(getContext(), tileServerListener);
        invalidate();
    }

    /** Asks for the shown layers' tiles again, e.g. once a layer knows its tile server. */
    public void reloadMapLayer() {
        // post runs the refresh on the UI thread, whichever thread the listener is called on.
        post(this::refreshTiles);
    }

    /** Hears when a shown layer learnt its tile server from the map server (or falls back), and loads its tiles then. */
    private final TiledMapLayer.TileLoadListener tileServerListener = new TiledMapLayer.TileLoadListener() {
        @Override
        public void onError(TiledMapLayer l, ErrorType error, String message) {
            Log.w(TAG, "tile server of " + l + ": " + error + " " + message);
            // A fallback server still serves tiles, so that error reloads like a warning; every
            // other error is only logged.
            if (error == ErrorType.ERR_NO_TILESERVER_URL_USING_FALLBACK) onWarning(l, message);
        }

        @Override
        public void onWarning(TiledMapLayer l, String message) {
            // Only layers still shown cause a reload.
            if (l == layer || l == tiledOverlay) reloadMapLayer();
        }
    };

    public boolean isOffline() {
        return offline;
    }

    /** Offline the view shows only tiles it can read from the cache. */
    public void setOffline(boolean offline) {
        boolean wasOffline = this.offline;
        this.offline = offline;
        // Only a switch from offline to online refreshes, so tiles marked failed while offline are
        // tried again.
        if (wasOffline && !offline) refreshTiles();
    }

    /** Forgets failed tiles and the memory cache, so every visible tile is loaded again. */
    public void refreshTiles() {
        synchronized (failedKeys) {
            failedKeys.clear();
        }
        // With the memory cache empty, drawTiles requests each visible tile again, and parent
        // tiles for fallbacks are gone too.
        memCache.evictAll();
        invalidate();
    }

    @Override
    public void clearTiles() {
        if (loader != null) loader.cancelAll(true);
        // Unlike refreshTiles, pending requests are cancelled as well.
        refreshTiles();
    }

    public void redraw() {
        postInvalidate();
    }

    public void refresh() {
        postInvalidate();
    }

    /** Redraws after an overlay or the map position changed. */
    @Override
    public void recycle() {
        postInvalidate();
    }

    @Override
    public int getPendingRequestsCount() {
        return loader == null ? 0 : loader.getPendingCount();
    }

    /** Called by the loader when a tile request ended; code 1 means the tile is in the memory cache. */
    @Override
    public void notifyChanged(int code, TileDescriptor tile) {
        // Any code but 1 marks the tile failed, so requestTile will not ask again until
        // refreshTiles or a layer change; either way the view redraws.
        if (code != 1 && tile.getCacheKey() != null) {
            synchronized (failedKeys) {
                failedKeys.add(tile.getCacheKey());
            }
        }
        postInvalidate();
    }

    // ---- options

    public void setFlag(int flag, boolean on) {
        // Sets or clears the given bits; switching overzoom off pulls the zoom back to the layer's
        // last level, and switching rotation off turns the map north-up and tells the host.
        flags = on ? flags | flag : flags & ~flag;
        if (flag == FLAG_OVERZOOM && !on) resetOverZoom();
        if (flag == FLAG_ROTATE && !on) setMapRotation(0f, true);
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public boolean isScaleEnabled() {
        return hasFlag(FLAG_SCALE);
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        // The debug paint is made on first use and kept.
        if (debugPaint == null) {
            debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            debugPaint.setColor(Color.MAGENTA);
            debugPaint.setStrokeWidth(2f);
            debugPaint.setTextSize(14f * getResources().getDisplayMetrics().density);
        }
        invalidate();
    }

    @Override
    public boolean getDoDraw() {
        return doDraw;
    }

    @Override
    public void setDoDraw(boolean doDraw) {
        this.doDraw = doDraw;
        invalidate();
    }

    public void setTapZoomEnabled(boolean enabled) {
        tapZoomEnabled = enabled;
    }

    public void setShowZoomAnimation(boolean show) {
        showZoomAnimation = show;
    }

    public float getRoundedCornersRadius() {
        return roundedCornersRadius;
    }

    public void setRoundedCornersRadius(float radius) {
        roundedCornersRadius = radius;
        invalidate();
    }

    /** Fills [bounds] with the view's own bounds, which the grid layers draw within. */
    @Override
    public void setBounds(Rect bounds) {
        bounds.set(0, 0, getWidth(), getHeight());
    }

    // ---- zoom

    private int tileSize() {
        // Sizes outside 64..1024 px, or no layer, count as 256.
        int ts = layer == null ? 256 : layer.getTileSizePx();
        return ts < 64 || ts > 1024 ? 256 : ts;
    }

    private int minZoom() {
        return layer == null ? 0 : layer.getMinZoomLevel();
    }

    private int layerMaxZoom() {
        // A layer reporting 0 or less has no known last level, so MAX_ZOOM stands in.
        return layer == null || layer.getMaxZoomLevel() <= 0 ? MAX_ZOOM : layer.getMaxZoomLevel();
    }

    private int maxZoom() {
        // With overzoom on the limit rises by MAX_OVERZOOM, e.g. a layer ending at 18 allows 21.
        return layerMaxZoom() + (hasFlag(FLAG_OVERZOOM) ? MAX_OVERZOOM : 0);
    }

    private int clampZoom(int z) {
        return Math.max(minZoom(), Math.min(maxZoom(), z));
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoom) {
        int z = clampZoom(zoom);
        // Clamping to the current level means no callback and no redraw.
        if (z == zoomLevel) return;
        // onOverzoom fires only when the overzoom step changes, e.g. going from 18 to 19 on a
        // layer ending at 18 reports factor 2.
        int oldOverZoom = getOverZoomStep();
        zoomLevel = z;
        if (callback != null) {
            callback.onZoomChanged(z);
            if (getOverZoomStep() != oldOverZoom) callback.onOverzoom(getOverZoomFactor());
        }
        invalidate();
    }

    /** Zooms to [zoom], animated when the zoom animation is on. */
    public void zoomTo(int zoom) {
        int z = clampZoom(zoom);
        // Animation needs a laid-out view; otherwise, or when the level is unchanged, setZoomLevel
        // applies it at once.
        if (showZoomAnimation && ready && z != zoomLevel) {
            AnimationSet set = new AnimationSet();
            set.getAnimations().add(new ZoomAnimation(300L, zoomLevel, z));
            startAnimation(set);
        } else {
            setZoomLevel(z);
        }
    }

    /** Zooms to [newZoom] when the layer offers it; false when it lies outside. */
    @Override
    public boolean canZoomTo(int newZoom) {
        // Unlike zoomTo, a level out of range is refused rather than clamped.
        if (newZoom < minZoom() || newZoom > maxZoom()) return false;
        zoomTo(newZoom);
        return true;
    }

    public boolean canZoomIn() {
        return zoomLevel < maxZoom();
    }

    public boolean canZoomOut() {
        return zoomLevel > minZoom();
    }

    /** Zooms in one level, keeping [focus] (view pixels; null for the centre) in place. */
    public boolean zoomIn(PointF focus) {
        if (!canZoomIn()) return false;
        zoomAround(focus, 1);
        return true;
    }

    public boolean zoomIn() {
        return zoomIn(null);
    }

    public boolean zoomOut(PointF focus) {
        if (!canZoomOut()) return false;
        zoomAround(focus, -1);
        return true;
    }

    public boolean zoomOut() {
        return zoomOut(null);
    }

    private void zoomAround(PointF focus, int delta) {
        // Before layout, or without a focus, the zoom keeps the centre.
        if (focus == null || !ready) {
            zoomTo(zoomLevel + delta);
            return;
        }
        // The map point under the focus is taken before the level changes and moved back under the
        // focus afterwards, so the tapped spot stays put.
        GeoPoint at = screenToMap(focus.x, focus.y, new GeoPoint());
        setZoomLevel(zoomLevel + delta);
        keepAt(at, focus.x, focus.y);
    }

    @Override
    public float getBaseScale() {
        return baseScale;
    }

    /** The magnification of the tiles within a zoom level (1 draws them at their pixel size). */
    public void setBaseScale(float scale) {
        // Zero, negative and NaN scales are ignored.
        if (scale <= 0f || Float.isNaN(scale)) return;
        baseScale = scale;
        updateMatrix();
        invalidate();
    }

    public void setScale(float scale, boolean animate) {
        setBaseScale(scale);
    }

    /** Levels the view is zoomed beyond the layer's last level. */
    public int getOverZoomStep() {
        // E.g. zoom 20 on a layer ending at 18 gives step 2 and factor 4.
        return Math.max(0, zoomLevel - layerMaxZoom());
    }

    @Override
    public float getOverZoomFactor() {
        return (float) (1 << getOverZoomStep());
    }

    public void resetOverZoom() {
        if (getOverZoomStep() > 0) setZoomLevel(layerMaxZoom());
    }

    /** The zoom level whose tiles are drawn. */
    private int tileZoomLevel() {
        // Above the layer's last level, that level's tiles are drawn, magnified by overZoomScale.
        return Math.min(zoomLevel, layerMaxZoom());
    }

    /** The lowest zoom level at which no tile shows twice across the view: the world is as wide as the view. */
    @Override
    public int getUniqueTileZoomLevel() {
        // With 256 px tiles and a 1080 px wide view, 256, 512 and 1024 are narrower but 2048 is
        // not, so the result is level 3.
        int z = 0;
        while (z < MAX_ZOOM && (tileSize() << z) < getWidth()) z++;
        return z;
    }

    /** The zoom level a 256 px Web-Mercator grid would need for the same ground resolution. */
    @Override
    public int getZoomLevelAdjustedToESPGS3857() {
        // Adds log2 of the tile size over 256: 512 px tiles give zoom + 1, 128 px tiles zoom - 1.
        return zoomLevel + (int) Math.round(Math.log(tileSize() / 256.0) / Math.log(2));
    }

    /** The highest zoom level at which [bbox] fits into the view. */
    public int getZoomLevelFor(BoundingBox bbox) {
        int w = getWidth();
        int h = getHeight();
        // Before layout the current level is returned.
        if (w <= 0 || h <= 0) return zoomLevel;
        int ts = tileSize();
        // Tries levels from the layer's last downwards, comparing the box's corner-to-corner pixel
        // span times the base scale with the view; the first that fits wins. The loop stops above
        // minZoom, which is returned when nothing fits.
        for (int z = layerMaxZoom(); z > minZoom(); z--) {
            double[] nw = projection.toPixel(bbox.getNorth(), bbox.getWest(), z, ts, new double[2]);
            double[] se = projection.toPixel(bbox.getSouth(), bbox.getEast(), z, ts, new double[2]);
            if (Math.abs(se[0] - nw[0]) * baseScale <= w && Math.abs(se[1] - nw[1]) * baseScale <= h) return z;
        }
        return minZoom();
    }

    /** The highest zoom level at which [widthM] by [heightM] metres around the centre fit into the view. */
    public int zoomForScale(float widthM, float heightM) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return zoomLevel;
        for (int z = layerMaxZoom(); z > minZoom(); z--) {
            // Metres per pixel at the centre's latitude, shrunk by the base scale, times the view
            // size give the ground the view covers at that level.
            double mpp = projection.metersPerPixel(centerLat, z, tileSize()) / baseScale;
            if (widthM <= mpp * w && heightM <= mpp * h) return z;
        }
        return minZoom();
    }

    @Override
    public int countTilesIn(BoundingBox boundingBox) {
        return getZoomLevelFor(boundingBox);
    }

    @Override
    public double getMetersPerPixel() {
        // Taken at the centre's latitude, so it holds at the centre of the view.
        return projection.metersPerPixel(centerLat, zoomLevel, tileSize()) / baseScale;
    }

    // ---- centre and rotation

    @Override
    public void setMapCenter(GeoPoint3 pos) {
        setMapCenter(pos.getLatitude(), pos.getLongitude());
    }

    public void setMapCenter(Location loc) {
        setMapCenter(loc.getLatitude(), loc.getLongitude());
    }

    public void setMapCenter(double lat, double lon) {
        // Latitude is clamped to the default projection's limit; longitude wraps into [-180, 180):
        // 190 becomes -170, and -190 becomes 170.
        centerLat = Math.max(-DefaultProjection.MAX_LAT, Math.min(DefaultProjection.MAX_LAT, lat));
        centerLon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        invalidate();
    }

    @Override
    public GeoPoint getMapCenter(GeoPoint reuse) {
        return (reuse == null ? new GeoPoint() : reuse).set(centerLat, centerLon);
    }

    /**
     * Centres the free part of the view (the view less [paddingLeft]/[paddingTop] covered by
     * panels) on the position; false when it was there already.
     */
    @Override
    public boolean moveMap(double lat, double lon, float paddingLeft, float paddingTop, boolean isManualMove) {
        // Before layout the padding cannot be applied, and any call counts as a move.
        if (!ready) {
            setMapCenter(lat, lon);
            return true;
        }
        double oldLat = centerLat;
        double oldLon = centerLon;
        setMapCenter(lat, lon);
        // Shifts the centre half the padding towards the panels: with a 200 px left panel the
        // centre goes 100 px left of the target, so the target lands at width/2 + 100, the middle
        // of the free part from 200 to the width.
        if (paddingLeft != 0f || paddingTop != 0f) panBy(-paddingLeft / 2f, -paddingTop / 2f);
        // Compared after normalisation and padding, so repeating a call with the same values
        // returns false.
        return oldLat != centerLat || oldLon != centerLon;
    }

    public boolean moveMap(double lat, double lon) {
        return moveMap(lat, lon, 0f, 0f, true);
    }

    /** Moves the centre smoothly to the position. */
    @Override
    public void panTo(double lat, double lon) {
        AnimationSet set = new AnimationSet();
        // A 500 ms animation from the current centre to the target.
        set.getAnimations().add(new MapCenterAnimation(500L, getMapCenter(), new GeoPoint(lat, lon)));
        startAnimation(set);
    }

    /** Moves the map content by [dx]/[dy] view pixels (positive moves the view right/down over the map). */
    public void pan(float dx, float dy, boolean smooth) {
        if (smooth && ready) {
            // The target is read through the current view, so rotation and scale are included.
            GeoPoint target = screenToMap(getWidth() / 2f + dx, getHeight() / 2f + dy, new GeoPoint());
            panTo(target.getLatitude(), target.getLongitude());
        } else {
            panBy(dx, dy);
        }
    }

    private void panBy(float dx, float dy) {
        // Before layout no view pixel maps onto the map, so nothing moves.
        if (getWidth() == 0) return;
        // Pans by putting the centre at the map point dx/dy away from the view centre; tmpGeo is
        // shared scratch.
        screenToMap(getWidth() / 2f + dx, getHeight() / 2f + dy, tmpGeo);
        setMapCenter(tmpGeo.getLatitude(), tmpGeo.getLongitude());
    }

    /** Moves the map so that [gp] shows at view pixel [x]/[y]. */
    private void keepAt(GeoPoint3 gp, float x, float y) {
        // Projects the point where it is now and pans by the difference: a point now at (600, 400)
        // wanted at (500, 400) pans by 100 px in x.
        ScreenPoint now = projectPoint(gp, new ScreenPoint());
        panBy(now.x - x, now.y - y);
    }

    @Override
    public float getMapRotation() {
        return mapRotation;
    }

    @Override
    public float getHeading() {
        return mapRotation;
    }

    /** Turns the map so that [degrees] points up; [notify] tells the host. */
    public void setMapRotation(float degrees, boolean notify) {
        // Folds any angle into [0, 360): -30 becomes 330, 725 becomes 5; an unchanged angle does
        // nothing.
        float d = ((degrees % 360f) + 360f) % 360f;
        if (d == mapRotation) return;
        mapRotation = d;
        updateMatrix();
        if (notify && callback != null) callback.onHeadingChanged(d);
        invalidate();
    }

    // ---- projection

    private void updateMatrix() {
        // Scale, then rotate, both about the view centre; the inverse maps view pixels back into
        // the unrotated, unscaled space tiles are laid out in.
        matrix.reset();
        matrix.postScale(baseScale, baseScale, getWidth() / 2f, getHeight() / 2f);
        matrix.postRotate(-mapRotation, getWidth() / 2f, getHeight() / 2f);
        matrix.invert(inverse);
    }

    private double overZoomScale() {
        // 2 to the power of the overzoom step: 1 at or below the layer's last level, 8 three
        // levels above it.
        return 1 << (zoomLevel - tileZoomLevel());
    }

    /** The world pixel of the centre at the tile zoom level, into [out]. */
    private double[] centerPixel(double[] out) {
        return projection.toPixel(centerLat, centerLon, tileZoomLevel(), tileSize(), out);
    }

    @Override
    public ScreenPoint getProjectedPoint(double lat, double lon, ScreenPoint reuse, boolean limit) {
        ScreenPoint out = reuse == null ? new ScreenPoint() : reuse;
        int tz = tileZoomLevel();
        int ts = tileSize();
        double[] c = centerPixel(new double[2]);
        double[] p = projection.toPixel(lat, lon, tz, ts, new double[2]);
        double dx = p[0] - c[0];
        // With limit, the nearest copy of the world is used: at tile level 2 with 256 px tiles the
        // world is 1024 px wide, so dx 700 becomes -324 and a point across 180° lands on the near
        // side.
        if (limit) {
            double world = (double) ts * (1L << tz);
            if (dx > world / 2) dx -= world; else if (dx < -world / 2) dx += world;
        }
        double oz = overZoomScale();
        // Offsets from the centre are magnified by the overzoom scale and placed around the view
        // centre, then the matrix adds base scale and rotation.
        float[] q = {(float) (getWidth() / 2.0 + dx * oz), (float) (getHeight() / 2.0 + (p[1] - c[1]) * oz)};
        matrix.mapPoints(q);
        out.set(q[0], q[1]);
        return out;
    }

    @Override
    public ScreenPoint projectPoint(GeoPoint3 gp, ScreenPoint reuse) {
        return getProjectedPoint(gp.getLatitude(), gp.getLongitude(), reuse, true);
    }

    @Override
    public ScreenPoint projectLocation(Location location, ScreenPoint reuse) {
        return getProjectedPoint(location.getLatitude(), location.getLongitude(), reuse, true);
    }

    /** Projects the line between two positions into [sp]/[tmpP]; true when it can cross the view. */
    @Override
    public boolean fitBounds(double lat1, double lon1, double lat2, double lon2, ScreenPoint sp, ScreenPoint tmpP, boolean limit) {
        getProjectedPoint(lat1, lon1, sp, limit);
        getProjectedPoint(lat2, lon2, tmpP, limit);
        // Tests whether the box spanned by the two points overlaps the view; a line whose box
        // overlaps can still miss the view.
        return Math.max(sp.x, tmpP.x) >= 0 && Math.min(sp.x, tmpP.x) <= getWidth()
                && Math.max(sp.y, tmpP.y) >= 0 && Math.min(sp.y, tmpP.y) <= getHeight();
    }

    @Override
    public GeoPoint screenToMap(float x, float y, GeoPoint reuse) {
        // worldPoint may give a longitude past ±180°; normalize folds it back.
        return worldPoint(x, y, reuse == null ? new GeoPoint() : reuse).normalize();
    }

    /** The map point under x/y, its longitude unwrapped: past ±180° where the view goes on across 180°. */
    private GeoPoint worldPoint(float x, float y, GeoPoint out) {
        float[] q = {x, y};
        // Undoes the matrix, then the overzoom, then adds the centre's world pixel, reversing
        // getProjectedPoint.
        inverse.mapPoints(q);
        double oz = overZoomScale();
        double[] c = centerPixel(new double[2]);
        double wx = c[0] + (q[0] - getWidth() / 2.0) / oz;
        double wy = c[1] + (q[1] - getHeight() / 2.0) / oz;
        return projection.fromPixel(wx, wy, tileZoomLevel(), tileSize(), out);
    }

    @Override
    public BoundingBox getVisibleBoundingBox(BoundingBox bbOut) {
        BoundingBox out = bbOut == null ? new BoundingBox() : bbOut;
        float w = getWidth();
        float h = getHeight();
        // Extremes start inverted so the first corner sets them; all four corners count because a
        // rotated view's extremes can lie at any of them.
        double n = -90, s = 90, e = -180, wst = 180;
        float[][] corners = {{0, 0}, {w, 0}, {0, h}, {w, h}};
        for (float[] cr : corners) {
            worldPoint(cr[0], cr[1], tmpGeo);
            n = Math.max(n, tmpGeo.getLatitude());
            s = Math.min(s, tmpGeo.getLatitude());
            e = Math.max(e, tmpGeo.getLongitude());
            wst = Math.min(wst, tmpGeo.getLongitude());
        }
        // a view across 180° gives the part on the side of its centre (whose longitude is normalised)
        return out.set(n, Math.min(e, 180), s, Math.max(wst, -180));
    }

    // ---- overlays

    @Override
    public void addOverlay(DrawingContainer dc) {
        addOverlayToLayer(dc, OverlayLayer.TOPMOST);
    }

    @Override
    public void addOverlayToLayer(DrawingContainer dc, OverlayLayer layer) {
        // A container already in either list is not added again, whichever layer is asked for.
        if (dc == null || groundOverlays.contains(dc) || overlays.contains(dc)) return;
        List<DrawingContainer> list = layer == OverlayLayer.GROUND ? groundOverlays : overlays;
        // Walks back past entries of higher draw order, so an equal order goes after the existing
        // ones: orders 1, 3, 5 plus a new 3 give 1, 3, new 3, 5.
        int i = list.size();
        while (i > 0 && list.get(i - 1).getDrawOrder() > dc.getDrawOrder()) i--;
        list.add(i, dc);
        postInvalidate();
    }

    @Override
    public boolean removeOverlayCompletely(DrawingContainer dc) {
        // The non-short-circuit | removes the container from both lists.
        boolean removed = groundOverlays.remove(dc) | overlays.remove(dc);
        if (removed) {
            dc.detach();
            postInvalidate();
        }
        return removed;
    }

    @Override
    public void moveOverlayToTop(DrawingContainer dc) {
        // The container ends up last in the upper list whatever its draw order, and is added even
        // when it was in neither list.
        groundOverlays.remove(dc);
        overlays.remove(dc);
        overlays.add(dc);
        postInvalidate();
    }

    /** All overlays in drawing order: the ground ones, then the others. */
    @Override
    public List<DrawingContainer> getMapOverlays() {
        // Both getters return new lists; changing them leaves the view's lists as they are.
        List<DrawingContainer> all = new ArrayList<>(groundOverlays);
        all.addAll(overlays);
        return all;
    }

    /** The overlays drawn above the ground ones. */
    @Override
    public List<DrawingContainer> getViewOverlays() {
        return new ArrayList<>(overlays);
    }

    /** Draws a bitmap over the frame being drawn (for overlays that render into an image). */
    @Override
    public void drawBitmap(Bitmap bitmap, int left, int top, float alpha, List refPoints) {
        Canvas c = frameCanvas;
        // Draws only while renderFrame draws overlays; otherwise, or for a missing or recycled
        // bitmap, nothing happens.
        if (c == null || bitmap == null || bitmap.isRecycled()) return;
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // alpha 0..1 becomes 0..255, e.g. 0.5 gives 127.
        p.setAlpha((int) (Math.max(0f, Math.min(1f, alpha)) * 255));
        c.drawBitmap(bitmap, left, top, p);
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderFrame(canvas, DrawingContainer.DrawTarget.SCREEN);
    }

    /** Draws the current map into [bm] (sharing, printing). */
    public void renderTo(Bitmap bm) {
        // Tiles and overlays are laid out for the view's width and height, not the bitmap's.
        renderFrame(new Canvas(bm), DrawingContainer.DrawTarget.BITMAP);
    }

    private void renderFrame(Canvas canvas, DrawingContainer.DrawTarget target) {
        if (!doDraw) return;
        // Rebuilt each frame, so size, scale and rotation changes always take effect.
        updateMatrix();
        if (roundedCornersRadius > 0f) {
            clip.reset();
            clip.addRoundRect(0, 0, getWidth(), getHeight(), roundedCornersRadius, roundedCornersRadius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        // A light grey background shows wherever neither a tile nor a fallback was drawn.
        canvas.drawColor(Color.rgb(0xE8, 0xE8, 0xE8));
        canvas.save();
        // Tiles are laid out in unrotated view space and the canvas matrix scales and turns them;
        // overlays draw after restore and are handed the matrix instead.
        canvas.concat(matrix);
        if (layer != null) drawTiles(canvas, layer, tilePaint);
        if (tiledOverlay != null) {
            // Layer opacity 0..100 maps to alpha 0..255: 40 gives 102.
            overlayTilePaint.setAlpha((int) (Math.max(0f, Math.min(100f, tiledOverlay.getOpacity())) * 2.55f));
            drawTiles(canvas, tiledOverlay, overlayTilePaint);
        }
        canvas.restore();
        // During an animation overlays are left out unless FLAG_OVERLAYS_ON_ZOOM is set.
        if (zooming && !hasFlag(FLAG_OVERLAYS_ON_ZOOM)) return;
        frameCanvas = canvas;
        try {
            for (Object o : getMapOverlays()) {
                DrawingContainer dc = (DrawingContainer) o;
                // An overlay that throws is logged and skipped, so the others still draw.
                try {
                    dc.draw(canvas, this, target, matrix);
                } catch (RuntimeException e) {
                    Log.e(TAG, "overlay " + dc.getClass().getSimpleName() + " failed to draw", e);
                }
            }
        } finally {
            frameCanvas = null;
        }
    }

    /** Draws the visible tiles of [tl] in unrotated, unscaled view space; missing ones are requested. */
    private void drawTiles(Canvas canvas, TiledMapLayer tl, Paint paint) {
        int w = getWidth();
        int h = getHeight();
        // Each layer uses its own last level, so an overlay layer can be magnified while the base
        // layer is not; the tile size is always the base layer's.
        int tz = Math.min(zoomLevel, tl.getMaxZoomLevel() > 0 ? tl.getMaxZoomLevel() : MAX_ZOOM);
        int ts = tileSize();
        double oz = 1 << (zoomLevel - tz);
        double[] c = projection.toPixel(centerLat, centerLon, tz, ts, new double[2]);

        // The view corners are mapped back through the inverse matrix; their extremes give the
        // unrotated rectangle holding every tile a rotated or scaled view can show.
        pts[0] = 0; pts[1] = 0; pts[2] = w; pts[3] = 0; pts[4] = 0; pts[5] = h; pts[6] = w; pts[7] = h;
        inverse.mapPoints(pts);
        float minU = Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6]));
        float maxU = Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6]));
        float minV = Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7]));
        float maxV = Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7]));

        long n = 1L << tz;
        // Tile columns and rows covering that rectangle. E.g. centre pixel x 1000, 256 px tiles,
        // no overzoom, minU 0 on a 1080 px view: (1000 - 540) / 256 = 1.8, so column 1. Rows are
        // clamped to 0..2^tz - 1; columns are not.
        long x0 = (long) Math.floor((c[0] + (minU - w / 2.0) / oz) / ts);
        long x1 = (long) Math.floor((c[0] + (maxU - w / 2.0) / oz) / ts);
        long y0 = Math.max(0, (long) Math.floor((c[1] + (minV - h / 2.0) / oz) / ts));
        long y1 = Math.min(n - 1, (long) Math.floor((c[1] + (maxV - h / 2.0) / oz) / ts));
        // The on-screen size of one tile: 256 px tiles at overzoom factor 4 cover 1024 px.
        double size = ts * oz;

        for (long ty = y0; ty <= y1; ty++) {
            for (long tx = x0; tx <= x1; tx++) {
                float left = (float) (w / 2.0 + (tx * (double) ts - c[0]) * oz);
                float top = (float) (h / 2.0 + (ty * (double) ts - c[1]) * oz);
                dst.set(left, top, (float) (left + size), (float) (top + size));
                TileDescriptor tile = new TileDescriptor(tl, tx, ty, tz);
                Bitmap bmp = memCache.bitmap(tile.getCacheKey());
                if (bmp != null) {
                    canvas.drawBitmap(bmp, null, dst, paint);
                } else {
                    // A missing tile is requested and meanwhile covered by a magnified cached
                    // ancestor, if there is one.
                    requestTile(tl, tile);
                    drawFallback(canvas, tl, tx, ty, tz, paint);
                }
                if (displayMode != 0) drawTileDebug(canvas, tx, ty, tz);
            }
        }
    }

    private void drawTileDebug(Canvas canvas, long tx, long ty, int tz) {
        if ((displayMode & 1) != 0) {
            debugPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(dst, debugPaint);
        }
        if ((displayMode & 2) != 0) {
            debugPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(tz + "/" + tx + "/" + ty, dst.left + 4f, dst.top + debugPaint.getTextSize(), debugPaint);
        }
    }

    /** Fills a missing tile with the magnified part of a cached tile from a lower zoom level. */
    private void drawFallback(Canvas canvas, TiledMapLayer tl, long tx, long ty, int tz, Paint paint) {
        // Searches up to FALLBACK_LEVELS levels up for a cached ancestor and draws the part
        // covering this tile. E.g. tile (5, 3) one level up: parent (2, 1), a 256 px bitmap gives
        // part 128 and source offset (128, 128), since 5 and 3 are the right and lower children.
        for (int d = 1; d <= FALLBACK_LEVELS && tz - d >= 0; d++) {
            TileDescriptor parent = new TileDescriptor(tl, tx >> d, ty >> d, tz - d);
            Bitmap bmp = memCache.bitmap(parent.getCacheKey());
            if (bmp == null) continue;
            int part = bmp.getWidth() >> d;
            // Stops when the ancestor is too small to give even one pixel.
            if (part <= 0) return;
            int sx = (int) ((tx - ((tx >> d) << d)) * part);
            int sy = (int) ((ty - ((ty >> d) << d)) * part);
            src.set(sx, sy, sx + part, sy + part);
            canvas.drawBitmap(bmp, src, dst, paint);
            return;
        }
    }

    /**
     * Asks for a tile not in memory: the layer's own job if it has one, else the cached file (a map
     * file's layer makes it first), else (online) a download. Tiles that failed are not asked for again until {@link #refreshTiles}.
     */
    private void requestTile(TiledMapLayer tl, TileDescriptor tile) {
        // Nothing is requested without a loader or a cache key.
        if (loader == null || tile.getCacheKey() == null) return;
        synchronized (failedKeys) {
            if (failedKeys.contains(tile.getCacheKey())) return;
        }
        try {
            // A layer that builds its own job handles the tile itself.
            TileTask2 job = tl.loadTile(tile, loader, this);
            if (job != null) {
                loader.submitRunnable(tile, job);
            } else if (cacheRoot != null && tile.findExistingFile(cacheRoot) != null || isOutOfCoverage(tl, tile)
                    || tl instanceof FileTileLayer) {
                // Reached for a file in the cache root, a tile outside coverage, or any
                // FileTileLayer tile, since && binds tighter than ||; the layer's own tile job
                // makes it.
                BaseTileLoader fileJob = tl.createTileJob(tile);
                fileJob.load(loader, this);
                loader.submitRunnable(tile, fileJob);
            } else if (!offline && tile.getTileUrl() != null) {
                loader.retrieveTile(tile, this);
            } else {
                // No source at all: marked failed so each frame does not ask again.
                synchronized (failedKeys) {
                    failedKeys.add(tile.getCacheKey());
                }
            }
        } catch (RuntimeException e) {
            // The tile is not marked failed, so the next frame requests it again.
            Log.e(TAG, "tile request " + tile + " failed", e);
        }
    }

    /** A base layer's tile outside its coverage: it has no URL and shows the layer's "not available" tile. */
    private static boolean isOutOfCoverage(TiledMapLayer tl, TileDescriptor tile) {
        // Coverage is checked only for base layers of type TileOobLayer.
        return tl instanceof TileOobLayer && !tl.isOverlay() && !((TileOobLayer) tl).isCovered(tile.getTileX(), tile.getTileY(), tile.getZoom());
    }

    // ---- animation

    public void startAnimation(AnimationSet set) {
        // A running animation is ended and detached before the new one starts.
        stopAnimation();
        animation = set;
        animationStart = System.currentTimeMillis();
        set.attach(this);
        postOnAnimation(this::animationFrame);
    }

    private void animationFrame() {
        AnimationSet set = animation;
        if (set == null) return;
        // Set on every frame, so overlays hide during pans as well as zooms unless the flag is
        // set.
        zooming = true;
        // onTime gets the ms since the start and says whether frames remain; the last frame still
        // redraws before stopAnimation.
        boolean more = set.onTime(System.currentTimeMillis() - animationStart);
        invalidate();
        if (more) {
            postOnAnimation(this::animationFrame);
        } else {
            stopAnimation();
        }
    }

    private void stopAnimation() {
        if (animation != null) animation.attach(null);
        animation = null;
        zooming = false;
    }

    @Override
    public boolean isAnimating() {
        return animation != null;
    }

    // ---- input

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new touch ends any animation at once.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) stopAnimation();
        // Gestures come first; events they leave go to the view's default handling.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A D-pad press pans a quarter of the shorter side, e.g. 270 px on a 1080 x 1920 view.
        float step = Math.min(getWidth(), getHeight()) / 4f;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: panBy(-step, 0); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: panBy(step, 0); return true;
            case KeyEvent.KEYCODE_DPAD_UP: panBy(0, -step); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: panBy(0, step); return true;
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_EQUALS:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
            case KeyEvent.KEYCODE_ZOOM_IN:
                zoomIn();
                return true;
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                zoomOut();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private final class Gestures implements MapGestureDetector.Listener {

        @Override
        public boolean onMapTouchEvent(MotionEvent e) {
            // The host gets the raw touch first, then the upper overlays from topmost down; ground
            // overlays are never asked.
            if (callback != null && callback.onMapTouch(e)) return true;
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTouchEvent(e, ScreenTileMapView2.this)) return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(float dx, float dy) {
            // The host can take over scrolling; otherwise the drag pans the map.
            if (callback != null && callback.onMapScroll(dx, dy)) return true;
            panBy(dx, dy);
            return true;
        }

        @Override
        public boolean onScale(float factor, float focusX, float focusY) {
            GeoPoint at = screenToMap(focusX, focusY, new GeoPoint());
            // Folds the pinch into whole levels and a base scale: 1.5 x 1.6 = 2.4 becomes level +
            // 1 at 1.2, and 0.8 x 0.8 = 0.64 becomes level - 1 at 1.28. Only at the zoom limits
            // does the scale stay outside 1..2, and then within 0.5..4. The point under the
            // fingers is kept in place.
            float s = baseScale * factor;
            int z = zoomLevel;
            while (s >= 2f && z < maxZoom()) { s /= 2f; z++; }
            while (s < 1f && z > minZoom()) { s *= 2f; z--; }
            s = Math.max(0.5f, Math.min(4f, s));
            setZoomLevel(z);
            setBaseScale(s);
            keepAt(at, focusX, focusY);
            return true;
        }

        @Override
        public boolean onRotate(float degrees, float focusX, float focusY) {
            if (!hasFlag(FLAG_ROTATE)) return false;
            // The new heading is passed on to the host.
            setMapRotation(mapRotation - degrees, true);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in about the tap; false when tap zoom is off or the last level is reached.
            return tapZoomEnabled && zoomIn(new PointF(e.getX(), e.getY()));
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Upper overlays get the tap from topmost down; the host gets it only when none took
            // it.
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onSingleTap(e, ScreenTileMapView2.this)) return true;
            }
            return callback != null && callback.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (callback != null) callback.onMapLongPress(e);
        }

        @Override
        public boolean onFlingGesture(float velocityX, float velocityY) {
            // Flings are not consumed.
            return false;
        }
    }

    /** The memory cache of decoded tiles, sized to an eighth of the heap. */
    private static final class TileMemoryCache implements NamedOverlayStore {

        /**
         * Capacity in bytes, an eighth of the heap: a 256 MB heap gives 32 MB, about 128 ARGB 256
         * px tiles at 256 KB each. Entries without a bitmap count 64 bytes.
         */
        private final LruCache<String, CachedTile> cache =
                new LruCache<String, CachedTile>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                    @Override
                    protected int sizeOf(String key, CachedTile value) {
                        Bitmap b = value.getBitmap();
                        return b == null ? 64 : b.getByteCount();
                    }
                };

        @Override
        public void register(String name, CachedTile overlay) {
            // Null names or tiles are ignored.
            if (name != null && overlay != null) cache.put(name, overlay);
        }

        @Override
        public void clear() {
            cache.evictAll();
        }

        void evictAll() {
            cache.evictAll();
        }

        /** The bitmap of a loaded tile; null when missing, failed or recycled. */
        Bitmap bitmap(String key) {
            if (key == null) return null;
            CachedTile t = cache.get(key);
            Bitmap b = t == null ? null : t.getBitmap();
            // Recycled bitmaps count as missing, so the tile is requested again.
            return b == null || b.isRecycled() ? null : b;
        }
    }
}
