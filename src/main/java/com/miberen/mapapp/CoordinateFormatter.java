/*
 * Turns map coordinates, bounding boxes and locations into text, with a separator argument between
 * the parts. Implementors supply the eight abstract methods, and every default method only
 * forwards to one of them, filling in a single space as separator or taking latitude and longitude
 * out of a Location. The nested CoordinateFormatterDefaults helpers take a formatter, the
 * arguments, a bit mask and a marker object. A set bit replaces the separator with a space, and a
 * non-null marker throws before anything is formatted.
 */
package com.miberen.mapapp;

import geo.BoundingBox;
import geo.GeoPoint3;

import android.content.Context;
import android.location.Location;

public interface CoordinateFormatter {

    String getCoordinateFormat(Context ctx);

    String formatPoint(GeoPoint3 point, String separator);

    String formatLatLon(double lat, double lon, String separator);

    String formatBoundingBox(BoundingBox bb, String separator);

    String formatLocation(Context ctx, Location loc, String separator);

    String formatLocationSimple(Location loc, String separator);

    String formatPointWithType(Context ctx, GeoPoint3 tp, String separator);

    String formatLatLonWithType(Context ctx, double lat, double lon, String separator);

    /**
     * The unit label is the coordinate format string itself, so overriding getCoordinateFormat
     * changes both.
     */
    default String getUnitLabel(Context ctx) {
        return getCoordinateFormat(ctx);
    }

    /**
     * Gives the same result as formatPoint(point); both reach formatPoint with a single space.
     */
    default String format(GeoPoint3 point) {
        return formatPoint(point, " ");
    }

    default String formatPoint(GeoPoint3 point) {
        return formatPoint(point, " ");
    }

    default String formatLatLon(double lat, double lon) {
        return formatLatLon(lat, lon, " ");
    }

    default String formatBoundingBox(BoundingBox bb) {
        return formatBoundingBox(bb, " ");
    }

    default String formatLocation(Context ctx, Location loc) {
        return formatLocation(ctx, loc, " ");
    }

    /**
     * Without a Context this goes to formatLocationSimple rather than formatLocation, so the text
     * follows that method's rules.
     */
    default String formatLocation(Location loc) {
        return formatLocationSimple(loc, " ");
    }

    default String formatLocationSimple(Location loc) {
        return formatLocationSimple(loc, " ");
    }

    /**
     * Another name for formatLocationSimple(loc, separator); the separator is passed through
     * unchanged.
     */
    default String formatWithSeparator(Location loc, String separator) {
        return formatLocationSimple(loc, separator);
    }

    default String formatPointWithType(Context ctx, GeoPoint3 point) {
        return formatPointWithType(ctx, point, " ");
    }

    default String formatLatLonWithType(Context ctx, double lat, double lon) {
        return formatLatLonWithType(ctx, lat, lon, " ");
    }

    /**
     * Only latitude and longitude are read from loc, so its other fields are dropped, and a null
     * loc throws NullPointerException here before the implementation runs.
     */
    default String formatLocationWithType(Context ctx, Location loc, String separator) {
        return formatLatLonWithType(ctx, loc.getLatitude(), loc.getLongitude(), separator);
    }

    default String formatLocationWithType(Context ctx, Location loc) {
        return formatLocationWithType(ctx, loc, " ");
    }

    /**
     * Bit 2 to the power k marks the parameter at position k after the formatter. For example,
     * formatLatLonDefaults tests 4 for the separator (lat 1, lon 2), while
     * formatBoundingBoxDefaults tests 2 (bb 1).
     */
    abstract class CoordinateFormatterDefaults {
        public static String formatLatLonDefaults(CoordinateFormatter formatter, double lat, double lon, String separator, int flags, Object ignored) {
            // Callers pass null here; any other marker is rejected outright.
            if (ignored != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // With flags 4 and separator ",", this calls formatLatLon(lat, lon, " "). Flags 3
            // leaves "," in place, because only bit 4 is tested.
            if ((flags & 4) != 0) {
                separator = " ";
            }
            return formatter.formatLatLon(lat, lon, separator);
        }

        public static String formatBoundingBoxDefaults(CoordinateFormatter formatter, BoundingBox bb, String separator, int flags, Object ignored) {
            if (ignored != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            if ((flags & 2) != 0) {
                separator = " ";
            }
            return formatter.formatBoundingBox(bb, separator);
        }

        public static String formatPointDefaults(CoordinateFormatter formatter, GeoPoint3 point, String separator, int flags, Object ignored) {
            if (ignored != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            if ((flags & 2) != 0) {
                separator = " ";
            }
            return formatter.formatPoint(point, separator);
        }

        public static String formatLocationDefaults(CoordinateFormatter formatter, Location location, String separator, int flags, Object ignored) {
            if (ignored != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // Location is parameter 1, so bit 2 marks the separator. This helper reaches
            // formatLocationSimple, not formatLocation.
            if ((flags & 2) != 0) {
                separator = " ";
            }
            return formatter.formatLocationSimple(location, separator);
        }

        public static String formatLatLonWithTypeDefaults(CoordinateFormatter formatter, Context context, double lat, double lon, String separator, int flags, Object ignored) {
            if (ignored != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            }
            // The separator takes bit 8 because context, lat and lon hold bits 1, 2 and 4 ahead of
            // it.
            if ((flags & 8) != 0) {
                separator = " ";
            }
            return formatter.formatLatLonWithType(context, lat, lon, separator);
        }

        public static String formatPointWithTypeDefaults(CoordinateFormatter formatter, Context context, GeoPoint3 point, String separator, int flags, Object ignored) {
            if (ignored != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            }
            // Context holds bit 1 and point bit 2, which puts the separator on bit 4.
            if ((flags & 4) != 0) {
                separator = " ";
            }
            return formatter.formatPointWithType(context, point, separator);
        }

        public static String formatLocationWithTypeDefaults(CoordinateFormatter formatter, Context context, Location location, String separator, int flags, Object ignored) {
            if (ignored != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            }
            // Delegates to formatLocationWithType, the variant that takes a Context.
            if ((flags & 4) != 0) {
                separator = " ";
            }
            // That default reads latitude and longitude from location, so a null location throws
            // at this call.
            return formatter.formatLocationWithType(context, location, separator);
        }
    }
}
