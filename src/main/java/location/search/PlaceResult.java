/*
 * Holds one search hit: a fixed source, name, position and description, plus optional category,
 * type, id, phone, opening hours, provider extras and a distance that callers set later. Several
 * getters return the same fields under other names: getLabel and toString give the name,
 * getProvider and getFallbackName the source, getDesc the description, and getStringMap the
 * extras. The object is written to and rebuilt from a Parcel, so writeToParcel and CREATOR must
 * handle the fields in the same order.
 */
package location.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import geo.GeoPoint3;

/**
 * One place found by a search provider. Type 1 marks a stored waypoint whose id is {@link #getId()}.
 */
public class PlaceResult implements GeoPoint3 {

    private final String source;
    private final String name;
    private final double lat;
    private final double lon;
    private final String description;
    private String category;
    private int type;
    /**
     * Stays -1 until setId is called.
     */
    private long id = -1L;
    private String phone;
    private String openingHours;
    /**
     * getExtras and getStringMap return this map itself, so changes made through them show in this
     * result and in what is parcelled.
     */
    private final HashMap<String, String> extras = new HashMap<>();
    /**
     * NaN means no distance has been set; hasDistance tests for it.
     */
    private double distance = Double.NaN;

    public PlaceResult(String source, String name, double lat, double lon) {
        this(source, name, lat, lon, null);
    }

    public PlaceResult(String source, String name, double lat, double lon, String description) {
        this.source = source;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.description = description;
    }

    /** The provider that found the place, e.g. "photon.komoot.io". */
    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /** The place's name, as the result rows and the favourites message show it. */
    public String getLabel() {
        return name;
    }

    /** Text to use where no description is given: the provider. */
    public String getFallbackName() {
        return source;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    /** Further key/value details from the provider. */
    public HashMap<String, String> getExtras() {
        return extras;
    }

    public String getDesc() {
        return description;
    }

    public String getProvider() {
        return source;
    }

    public HashMap<String, String> getStringMap() {
        return extras;
    }

    /** Phone and opening hours, one a line; null when neither is known. */
    public String getDetails() {
        // Example: phone "123" with no hours gives "123"; both set gives "123\nMo-Fr"; with no
        // phone the hours are returned as they are, possibly null.
        if (phone == null) return openingHours;
        return openingHours == null ? phone : phone + "\n" + openingHours;
    }

    /** Metres from the place the search was made at; NaN when unknown. */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean hasDistance() {
        return !Double.isNaN(distance);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in createFromParcel; changing one without the
        // other shifts every later field.
        dest.writeString(source);
        dest.writeString(name);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeInt(type);
        dest.writeLong(id);
        dest.writeString(phone);
        dest.writeString(openingHours);
        // The extras go in as a Serializable, and readSerializable brings them back.
        dest.writeSerializable(extras);
        dest.writeDouble(distance);
    }

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<PlaceResult> CREATOR = new Parcelable.Creator<PlaceResult>() {
        @Override
        public PlaceResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the five reads fill source, name, lat,
            // lon and description in the order they were written.
            PlaceResult r = new PlaceResult(in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readString());
            r.category = in.readString();
            r.type = in.readInt();
            r.id = in.readLong();
            r.phone = in.readString();
            r.openingHours = in.readString();
            // The read map is copied into the final field rather than replacing it. A null read
            // leaves the extras empty.
            HashMap<String, String> extras = (HashMap<String, String>) in.readSerializable();
            if (extras != null) r.extras.putAll(extras);
            // The distance was written last and is read last.
            r.distance = in.readDouble();
            return r;
        }

        @Override
        public PlaceResult[] newArray(int size) {
            return new PlaceResult[size];
        }
    };
}
