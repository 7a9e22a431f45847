package geo;

import android.os.Parcelable;

/**
 * Anything with a WGS84 position in degrees: plain points, waypoints, search results.
 */
public interface GeoPoint3 extends Parcelable {

    double getLatitude();

    double getLongitude();

    default double getLat() {
        return getLatitude();
    }

    default double getLon() {
        return getLongitude();
    }

    default double lat() {
        return getLatitude();
    }

    default double lon() {
        return getLongitude();
    }
}
