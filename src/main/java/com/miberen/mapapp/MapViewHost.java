/*
 * Gives access, by index, to map views, overlay managers and tiled overlay ids, and can check,
 * remove or reset the overlay for a layer or index. MapViewHostDefaults replaces an omitted index
 * with -1 when mask bit 1 is set and then calls the matching method. A non-null marker throws
 * instead.
 */
package com.miberen.mapapp;

import app.routes.LayerManager;

public interface MapViewHost {
    MapViewController getMapView(int i);

    OverlayManager getOverlayManager(int i);

    long getActiveTiledOverlayId(int i);

    boolean hasOverlay(LayerManager.LayerInfo layerInfo, int i);

    boolean isOverlayVisible(LayerManager.LayerInfo layerInfo, int i);

    long getTiledOverlayId(int i);

    void removeOverlay(int i);

    void resetOverlay(int i);

    abstract class MapViewHostDefaults {
        public static MapViewController getMapViewDefaults(MapViewHost mapViewHost, int i, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapView");
            }
            // -1 is the index used when the caller leaves it out; what -1 selects is decided by
            // the getMapView implementation.
            if ((mask & 1) != 0) {
                i = -1;
            }
            return mapViewHost.getMapView(i);
        }

        public static OverlayManager getOverlayManagerDefaults(MapViewHost mapViewHost, int i, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getOverlayManager");
            }
            if ((mask & 1) != 0) {
                i = -1;
            }
            return mapViewHost.getOverlayManager(i);
        }

        public static long getActiveTiledOverlayIdDefaults(MapViewHost mapViewHost, int i, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getActiveTiledOverlayId");
            }
            // Same rule as the other helpers: mask 1 turns any given index into -1, and mask 0
            // keeps it.
            if ((mask & 1) != 0) {
                i = -1;
            }
            return mapViewHost.getActiveTiledOverlayId(i);
        }
    }
}
