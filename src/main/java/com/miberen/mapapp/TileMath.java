/*
 * Converts between latitude and longitude, spherical Mercator pixel coordinates and tile indices
 * for a given zoom level and tile size, and computes ground metres per pixel. The world is
 * tileSizePX shifted left by the zoom level pixels wide. Tile indices are pixel values divided by
 * the tile size, optionally clamped to the valid range. The static Defaults helpers substitute
 * baseScale 1 or clamp true when mask bit 8 is set.
 */
package com.miberen.mapapp;

public final class TileMath {

    /**
     * When clamping, the index lies in 0 to 2^zoom - 1, for example 0 to 3 at zoom 2. Without
     * clamping, a negative value has 1 subtracted before the cast truncates it, so -0.3 gives tile
     * -1 rather than 0.
     */
    private final long clampTileX(double pixelX, int currentZoomLevel, int tileSizePX, boolean clamp) {
        double result = pixelX / (double) tileSizePX;
        if (clamp) {
            result = Math.min(Math.max(result, 0.0d), Math.pow(2.0d, currentZoomLevel) - (double) 1);
        } else if (result < 0.0d) {
            result -= (double) 1;
        }
        return (long) result;
    }

    private final long clampTileY(double pixelY, int currentZoomLevel, int tileSizePX, boolean clamp) {
        double result = pixelY / (double) tileSizePX;
        if (clamp) {
            result = Math.min(Math.max(result, 0.0d), Math.pow(2.0d, currentZoomLevel) - (double) 1);
        } else if (result < 0.0d) {
            result -= (double) 1;
        }
        return (long) result;
    }

    public final double metersPerPixel(double latitude, int currentZoomLevel, int tileSizePX, float baseScale) {
        // The equator's circumference in metres, times cos(latitude), is spread over the scaled
        // world width. At the equator, zoom 0, 256 px tiles and scale 1, that gives about 156543 m
        // per pixel.
        return Math.cos(latitude * 0.017453292519943295d) * 4.007501668557849E7d / ((((long) tileSizePX) << currentZoomLevel) * baseScale);
    }

    public final double latToMercatorY(double latitude, int currentZoomLevel, int tileSizePX) {
        double sinLat = Math.sin(((double) latitude) * 0.017453292519943295d);
        // Latitude 0 makes the log term 0, so y is half the world width: 256 at zoom 1 with 256 px
        // tiles (world 512). Northern latitudes give smaller y, so y grows southward.
        return (0.5d - (Math.log((((double) 1) + sinLat) / (((double) 1) - sinLat)) / 12.566370614359172d)) * ((double) (((long) tileSizePX) << currentZoomLevel));
    }

    public final long latToTileY(double latitude, int currentZoomLevel, int tileSizePX, boolean clamp) {
        return clampTileY(latToMercatorY((double) latitude, currentZoomLevel, tileSizePX), currentZoomLevel, tileSizePX, clamp);
    }

    public final double lonToPixelX(double longitude, int currentZoomLevel, int tileSizePX) {
        // Maps -180 to 0 and 180 to the full world width; longitude 0 at zoom 1 with 256 px tiles
        // gives 256.
        return ((double) ((((double) longitude) + ((double) 180)) / ((double) 360))) * ((double) (((long) tileSizePX) << currentZoomLevel));
    }

    public final long lonToTileX(double longitude, int currentZoomLevel, int tileSizePX, boolean clamp) {
        return clampTileX(lonToPixelX((double) longitude, currentZoomLevel, tileSizePX), currentZoomLevel, tileSizePX, clamp);
    }

    public final double pixelXToLon(double x, int currentZoomLevel, int tileSizePX) {
        // Inverse of lonToPixelX: x 0 gives -180, and x equal to the world width gives 180.
        return ((double) 360) * ((x / ((double) (((long) tileSizePX) << currentZoomLevel))) - 0.5d);
    }

    public final double pixelYToLat(double y, int currentZoomLevel, int tileSizePX) {
        double ln = y / ((double) (((long) tileSizePX) << currentZoomLevel));
        // Inverse of latToMercatorY. At y of half the width, ln is 0.5, exp gives 1, atan gives a
        // quarter of pi, and the result is 90 - 90 = 0.
        return 90 - ((((double) 360) * Math.atan(Math.exp(-(0.5d - ln) * 6.283185307179586d))) / 3.141592653589793d);
    }

    public final double tileXToLon(long x, int currentZoomLevel, int tileSizePX) {
        // The pixel x is x times the tile size, so this is the longitude of the tile's left edge.
        return pixelXToLon((double) (((long) tileSizePX) * x), currentZoomLevel, tileSizePX);
    }

    public final double tileYToLat(long y, int currentZoomLevel, int tileSizePX) {
        // Latitude of the tile's top edge, which is its northern side because y grows southward.
        return pixelYToLat((double) (((long) tileSizePX) * y), currentZoomLevel, tileSizePX);
    }

    /**
     * baseScale is the fourth parameter (latitude 1, zoom 2, tile size 4), so bit 8 replaces it
     * with 1.
     */
    public static double metersPerPixelDefaults(TileMath tileMath, double latitude, int currentZoomLevel, int tileSizePX, float baseScale, int mask, Object marker) {
        if ((mask & 8) != 0) {
            baseScale = 1.0f;
        }
        return tileMath.metersPerPixel(latitude, currentZoomLevel, tileSizePX, baseScale);
    }

    public static long latToTileYDefaults(TileMath tileMath, double latitude, int currentZoomLevel, int tileSizePX, boolean clamp, int mask, Object marker) {
        // Bit 8 forces clamping, so an omitted clamp keeps the result within 0 to 2^zoom - 1.
        if ((mask & 8) != 0) {
            clamp = true;
        }
        return tileMath.latToTileY(latitude, currentZoomLevel, tileSizePX, clamp);
    }

    public static long lonToTileXDefaults(TileMath tileMath, double longitude, int currentZoomLevel, int tileSizePX, boolean clamp, int mask, Object marker) {
        if ((mask & 8) != 0) {
            clamp = true;
        }
        return tileMath.lonToTileX(longitude, currentZoomLevel, tileSizePX, clamp);
    }
}
