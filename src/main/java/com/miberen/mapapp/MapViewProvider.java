package com.miberen.mapapp;

import geo.MapListeners;

/**
 * Exposes the map view and accepts a listener through setListener2.
 */
public interface MapViewProvider {

    MapViewController getMapView();

    void setListener2(MapListeners.Listener listener);
}
