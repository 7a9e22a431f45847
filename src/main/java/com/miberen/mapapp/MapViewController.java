/*
 * Declares what a map view offers: overlay management, projection between coordinates and screen
 * points, zoom and centre control, tile-layer access, drawing and teardown. Several methods take a
 * reuse or out object to fill. The default methods allocate a new GeoPoint or BoundingBox when the
 * caller has none, or cast and rename calls. OverlayLayer names the two layers that
 * addOverlayToLayer accepts. MapViewControllerDefaults resolves omitted arguments from a bit mask,
 * one bit per parameter by position after the controller, and throws on a non-null marker.
 */
package com.miberen.mapapp;

import drawing.DrawingContainer;
import geo.BoundingBox;
import geo.GeoPoint;
import geo.GeoPoint3;
import geo.ScreenPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;

import java.io.File;
import java.util.List;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface MapViewController {

    void addOverlay(DrawingContainer drawingContainer);

    boolean removeOverlayCompletely(DrawingContainer dc);

    void moveOverlayToTop(DrawingContainer dc);

    ScreenPoint getProjectedPoint(double lat, double lon, ScreenPoint reuse, boolean limit);

    int countTilesIn(BoundingBox boundingBox);

    void drawBitmap(Bitmap bitmap, int left, int top, float alpha, List refPoints);

    TiledMapLayer getTiledMapLayer();

    void setTiledMapLayer(TiledMapLayer layer);

    double getMetersPerPixel();

    float getOverZoomFactor();

    int getUniqueTileZoomLevel();

    void setBounds(Rect bounds);

    boolean isReady();

    void setMapCenter(GeoPoint3 pos);

    boolean isAnimating();

    GeoPoint getMapCenter(GeoPoint reuse);

    /**
     * Allocates a new GeoPoint on each call; the reuse overload avoids that allocation in frequent
     * callers.
     */
    default GeoPoint getMapCenter() {
        return getMapCenter(new GeoPoint());
    }

    /**
     * The cast selects the GeoPoint3 overload. Without it, this call would resolve to this same
     * method and recurse without end.
     */
    default void setMapCenter(GeoPoint pos) {
        setMapCenter((GeoPoint3) pos);
    }

    boolean fitBounds(double clat, double clon, double nwLat, double nwLon, ScreenPoint sp, ScreenPoint tmpP, boolean shouldAnimate);

    boolean canZoomTo(int newZoom);

    int getZoomLevel();

    ScreenPoint projectPoint(GeoPoint3 gp, ScreenPoint reuse);

    List<DrawingContainer> getMapOverlays();

    int getZoomLevelAdjustedToESPGS3857();

    void init(Context ctx, File basePath, TiledMapLayer tileLayer, TileMapViewCallback callback, double startLat, double startLon, int startZoom);

    BoundingBox getVisibleBoundingBox(BoundingBox bbOut);

    /**
     * Another name for getVisibleBoundingBox that fills bbOut the same way.
     */
    default BoundingBox getBoundingBox(BoundingBox bbOut) {
        return getVisibleBoundingBox(bbOut);
    }

    default BoundingBox getVisibleBoundingBox() {
        return getVisibleBoundingBox(new BoundingBox());
    }

    float getBaseScale();

    int getPendingRequestsCount();

    void recycle();

    List<DrawingContainer> getViewOverlays();

    void dispose();

    TiledMapLayer getTiledOverlay();

    ScreenPoint projectLocation(Location location, ScreenPoint reuse);

    float getMapRotation();

    void invalidate();

    boolean getDoDraw();

    void setDoDraw(boolean doDraw);

    void addOverlayToLayer(DrawingContainer dc, OverlayLayer layer);

    void detachListeners();

    boolean moveMap(double lat, double lon, float paddingLeft, float paddingTop, boolean isManualMove);

    void panTo(double lat, double lon);

    void clearTiles();

    GeoPoint screenToMap(float x, float y, GeoPoint reuse);

    float getHeading();

    /**
     * Layer choice passed to addOverlayToLayer.
     */
    enum OverlayLayer {
        GROUND, TOPMOST;

        private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
    }

    abstract class MapViewControllerDefaults {
        public static GeoPoint getMapCenter(MapViewController mapViewController, GeoPoint geoPoint, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapCenter");
            }
            // Bit 1 marks geoPoint as omitted; a new GeoPoint is then allocated for the
            // implementation to fill.
            if ((mask & 1) != 0) {
                geoPoint = new GeoPoint();
            }
            return mapViewController.getMapCenter(geoPoint);
        }

        public static BoundingBox getVisibleBoundingBox(MapViewController mapViewController, BoundingBox boundingBox, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVisibleBoundingBox");
            }
            if ((mask & 1) != 0) {
                boundingBox = new BoundingBox();
            }
            return mapViewController.getVisibleBoundingBox(boundingBox);
        }

        public static void init(MapViewController mapViewController, Context context, File file, TiledMapLayer tiledMapLayer, TileMapViewCallback tileMapViewCallback, double startLat, double startLon, int startZoom, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: init");
            }
            // Context, file, layer and callback hold bits 1, 2, 4 and 8, so bits 16, 32 and 64
            // stand for startLat, startLon and startZoom. Each set bit substitutes zero: mask 112
            // starts at 0, 0 with zoom 0. Bits 1 to 8 are not tested.
            mapViewController.init(context, file, tiledMapLayer, tileMapViewCallback, (mask & 16) != 0 ? 0.0d : startLat, (mask & 32) != 0 ? 0.0d : startLon, (mask & 64) != 0 ? 0 : startZoom);
        }

        public static boolean moveMap(MapViewController mapViewController, double lat, double lon, float paddingLeft, float paddingTop, boolean isManualMove, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: moveMap");
            }
            // Padding falls back to 0 under bits 4 and 8, and isManualMove to true under bit 16.
            // For example, mask 24 keeps paddingLeft but passes paddingTop 0 and isManualMove
            // true.
            return mapViewController.moveMap(lat, lon, (mask & 4) != 0 ? 0.0f : paddingLeft, (mask & 8) != 0 ? 0.0f : paddingTop, (mask & 16) != 0 ? true : isManualMove);
        }
    }
}
