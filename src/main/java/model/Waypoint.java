/*
 * Holds one user point: its position, an altitude with a separate known flag, time, texts, icon,
 * zoom, three on/off flags and an icon cloud id, plus an in-memory map of extras. Many accessors
 * are aliases that read the same field, so a change through one setter shows through all of them.
 * getGeoPoint and getLocation build a new object from the fields on every call. writeToParcel and
 * CREATOR must handle the same fields in the same order; the extras map is never written to the
 * parcel.
 */
package model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Objects;

import geo.GeoPoint;
import geo.GeoPoint3;

/**
 * A named, stored point of the user: position, optional altitude, icon, flags and free extras
 * (e.g. a computed "dist" or a photo file) that are not stored.
 */
public class Waypoint extends WaypointRecord implements GeoPoint3 {

    private double lat;
    private double lon;
    private float altitude;
    /**
     * Kept apart from altitude because 0 is a real altitude; getLocation copies the altitude only
     * when this is true.
     */
    private boolean hasAltitude;
    private long time;
    private String description;
    private String category;
    private int icon;
    /**
     * -1 here and from the four-argument constructor; it is parcelled and restored unchanged.
     */
    private int zoomLevel = -1;
    private boolean pinned;
    private boolean hidden;
    private boolean current;
    private long iconCloudId = -1L;
    /**
     * Only in memory: a Waypoint rebuilt from a parcel starts with an empty map.
     */
    private final HashMap<String, Object> extras = new HashMap<>();

    public Waypoint(String name, double lat, double lon, long time) {
        this(name, lat, lon, time, -1);
    }

    public Waypoint(String name, double lat, double lon, long time, int zoomLevel) {
        // A null name is stored as "", so label() and getGeoPoint see a name; id starts at -1,
        // which isSameAs treats as unsaved.
        super(-1L, name == null ? "" : name);
        this.lat = lat;
        this.lon = lon;
        this.time = time;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    public void setLatitude(double lat) {
        this.lat = lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public void setLongitude(double lon) {
        this.lon = lon;
    }

    public float getAltitude() {
        return altitude;
    }

    /** Setting an altitude marks it as known. */
    public void setAltitude(float altitude) {
        // Apart from reading a parcel, nothing in this class sets the flag back to false.
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    public float altitude() {
        return altitude;
    }

    public float getElevation() {
        return altitude;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public boolean getHasAltitude() {
        return hasAltitude;
    }

    public boolean getHasElevation() {
        return hasAltitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }

    public String getComment() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIconId() {
        return icon;
    }

    public void setIconId(int icon) {
        this.icon = icon;
    }

    /**
     * getIcon, getIconId, getSymbol, symbol and getType all read the same icon field.
     */
    public int getSymbol() {
        return icon;
    }

    public int symbol() {
        return icon;
    }

    public int getType() {
        return icon;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getZoom() {
        return zoomLevel;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** True for the entry that stands for the user's current position in lists. */
    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public long getIconCloudId() {
        return iconCloudId;
    }

    public void setIconCloudId(long iconCloudId) {
        this.iconCloudId = iconCloudId;
    }

    public String getLabel() {
        return label();
    }

    /** A new GeoPoint at this waypoint, with its altitude and its name as "name" tag. */
    public GeoPoint getGeoPoint() {
        // The altitude is passed even when hasAltitude is false, so such a point carries the
        // field's 0 default.
        GeoPoint gp = new GeoPoint(lat, lon, altitude);
        if (name != null) gp.putTag("name", name);
        return gp;
    }

    public GeoPoint geoPoint() {
        return getGeoPoint();
    }

    public GeoPoint toGeoPoint() {
        return getGeoPoint();
    }

    public GeoPoint asGeoPoint() {
        return getGeoPoint();
    }

    public GeoPoint getPoint() {
        return getGeoPoint();
    }

    public GeoPoint getPosition() {
        return getGeoPoint();
    }

    public GeoPoint getCoords() {
        return getGeoPoint();
    }

    /** A new Location at this waypoint with its time and, when known, its altitude. */
    public Location getLocation() {
        Location loc = new Location("waypoint");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // Without a known altitude, the Location reports no altitude instead of 0.
        if (hasAltitude) loc.setAltitude(altitude);
        // A time of 0 or less leaves the Location's own default time.
        if (time > 0) loc.setTime(time);
        return loc;
    }

    public Location location() {
        return getLocation();
    }

    public Location toLocation() {
        return getLocation();
    }

    public boolean hasExtra(String key) {
        // Tells a key stored with a null value apart from an absent key; getExtra returns null for
        // both.
        return extras.containsKey(key);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public Object extra(String key) {
        return extras.get(key);
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    /** Stored waypoints match by id; unsaved ones by name and position. */
    public boolean isSameAs(Waypoint other) {
        if (other == null) return false;
        // If either side is saved, only the ids decide: ids 5 and -1 give false even at the same
        // spot.
        if (id != -1L || other.id != -1L) return id == other.id;
        // Exact double comparison: the positions must be identical, not merely close.
        return lat == other.lat && lon == other.lon && Objects.equals(name, other.name);
    }

    @Override
    public String toString() {
        // A null name prints as "", e.g. " (48.1,11.5)".
        return label() + " (" + lat + "," + lon + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads these values back in exactly this order; adding or moving a field means
        // changing both.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeLong(time);
        dest.writeInt(zoomLevel);
        dest.writeFloat(altitude);
        dest.writeInt(hasAltitude ? 1 : 0);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeInt(icon);
        // One int holds the three flags: pinned 1, hidden 2, current 4, so pinned and current give
        // 5.
        dest.writeInt((pinned ? 1 : 0) | (hidden ? 2 : 0) | (current ? 4 : 0));
        dest.writeLong(iconCloudId);
    }

    public static final Parcelable.Creator<Waypoint> CREATOR = new Parcelable.Creator<Waypoint>() {
        @Override
        public Waypoint createFromParcel(Parcel in) {
            // Read first because it was written first; the constructor sets id to -1, so it is put
            // back after construction.
            long id = in.readLong();
            // Java evaluates arguments left to right, so name, lat, lon, time and zoom are read in
            // the order they were written.
            Waypoint wp = new Waypoint(in.readString(), in.readDouble(), in.readDouble(), in.readLong(), in.readInt());
            wp.id = id;
            wp.altitude = in.readFloat();
            wp.hasAltitude = in.readInt() != 0;
            wp.description = in.readString();
            wp.category = in.readString();
            wp.icon = in.readInt();
            int flags = in.readInt();
            // Each flag is tested by its own bit, matching the mask built in writeToParcel.
            wp.pinned = (flags & 1) != 0;
            wp.hidden = (flags & 2) != 0;
            wp.current = (flags & 4) != 0;
            wp.iconCloudId = in.readLong();
            return wp;
        }

        @Override
        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };
}
