package model;

import geo.GeoPoint;

/**
 * A recorded point of a track.
 */
public class TrackPoint extends GeoPoint {

    public TrackPoint(double lat, double lon) {
        super(lat, lon);
    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint(this);
    }
}
