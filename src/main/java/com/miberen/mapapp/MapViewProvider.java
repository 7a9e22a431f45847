package com.miberen.mapapp;

import model.Track;

/**
 * Exposes the map view to an editing overlay, which reports a change of its route type.
 */
public interface MapViewProvider {

    MapViewController getMapView();

    default void onRouteTypeChanged(Track.RouteType type) {
    }
}
