/*
 * Keeps a mutable position with an altitude and a tag map created on first use, readable through
 * the GeoPoint3 interface and several alias getters and setters. Three copy paths take over
 * different parts: the copy constructor takes position, altitude and tags; set(GeoPoint3) takes
 * position and altitude; setFrom takes only the tags. Parcelling writes position, altitude, then
 * the tag count and key/value pairs, and CREATOR reads them back in that order. Static helpers
 * convert between degrees and integer micro-degrees.
 */
package geo;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A mutable WGS84 position in degrees with an optional altitude in metres and optional string
 * tags (e.g. a route point's "label" or "name").
 */
public class GeoPoint implements GeoPoint3 {

    private double lat;
    private double lon;
    private float alt;
    /**
     * Null until the first tag is put, so points without tags carry no map.
     */
    private HashMap<String, String> tags;

    public GeoPoint() {
        this(0.0, 0.0);
    }

    public GeoPoint(double lat, double lon) {
        this(lat, lon, 0f);
    }

    public GeoPoint(double lat, double lon, float alt) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
    }

    /** Copies the position; altitude and tags are copied too when the source is a GeoPoint. */
    public GeoPoint(GeoPoint3 other) {
        this(other.getLatitude(), other.getLongitude());
        if (other instanceof GeoPoint) {
            GeoPoint gp = (GeoPoint) other;
            alt = gp.alt;
            // The tag map is copied, so later tag changes on either point do not reach the other.
            if (gp.tags != null) tags = new HashMap<>(gp.tags);
        }
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getAlt() {
        return alt;
    }

    public void setAlt(float alt) {
        this.alt = alt;
    }

    /**
     * Elevation and altitude are one field under two names.
     */
    public float getElevation() {
        return alt;
    }

    public void setElevation(float elevation) {
        this.alt = elevation;
    }

    public GeoPoint set(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        return this;
    }

    public GeoPoint setLatLon(double lat, double lon) {
        return set(lat, lon);
    }

    /** Takes over the position, and the altitude when the source is a GeoPoint. */
    public GeoPoint set(GeoPoint3 other) {
        set(other.getLatitude(), other.getLongitude());
        // Tags stay as they were; only setFrom replaces them.
        if (other instanceof GeoPoint) alt = ((GeoPoint) other).alt;
        return this;
    }

    public GeoPoint copyFrom(GeoPoint3 other) {
        return set(other);
    }

    /** Takes over the tags of [other] and keeps this position, e.g. for a point moved to here. */
    public GeoPoint setFrom(GeoPoint other) {
        tags = other.tags == null ? null : new HashMap<>(other.tags);
        return this;
    }

    /** Wraps the longitude into [-180, 180) and clamps the latitude to [-90, 90]. */
    public GeoPoint normalize() {
        // Java's % keeps the sign of the dividend, hence the added 360 before the second modulo;
        // e.g. 190 gives 10, then -170, and -190 gives -10, 350, then 170.
        lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        lat = Math.max(-90.0, Math.min(90.0, lat));
        return this;
    }

    public void putTag(String key, String value) {
        // The map is created on first use; a second put with the same key replaces the value.
        if (tags == null) tags = new HashMap<>();
        tags.put(key, value);
    }

    public String getTag(String key) {
        // Gives null both when there are no tags and when the key is absent.
        return tags == null ? null : tags.get(key);
    }

    public void putExtra(String key, String value) {
        putTag(key, value);
    }

    public String getExtra(String key) {
        return getTag(key);
    }

    public static GeoPoint fromLocation(Location location) {
        // The Location altitude is a double and is narrowed to float here.
        return new GeoPoint(location.getLatitude(), location.getLongitude(), (float) location.getAltitude());
    }

    public static int toMicroDegrees(double degrees) {
        // Math.round gives a long that is narrowed to int; e.g. 12.3456789 gives 12345679, and
        // degrees within ±180 fit in an int.
        return (int) Math.round(degrees * 1E6);
    }

    public static double microDegreeToDegree(int microDegrees) {
        return microDegrees / 1E6;
    }

    public static double fromE6(int microDegrees) {
        return microDegreeToDegree(microDegrees);
    }

    @Override
    public String toString() {
        return lat + "," + lon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeFloat(alt);
        // A null map is written as count 0, so the reader needs no separate null marker.
        int n = tags == null ? 0 : tags.size();
        dest.writeInt(n);
        if (n > 0) {
            for (Map.Entry<String, String> e : tags.entrySet()) {
                dest.writeString(e.getKey());
                dest.writeString(e.getValue());
            }
        }
    }

    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel in) {
            GeoPoint gp = new GeoPoint(in.readDouble(), in.readDouble(), in.readFloat());
            // Tags are restored through putTag, so a point written with no tags, even with an
            // empty map, reads back with a null map.
            for (int i = in.readInt(); i > 0; i--) {
                // Java evaluates arguments left to right, so the key is read before the value,
                // matching the write order.
                gp.putTag(in.readString(), in.readString());
            }
            return gp;
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
