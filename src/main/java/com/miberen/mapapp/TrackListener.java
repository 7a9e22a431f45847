/*
 * Declares callbacks for track events, stats, points and messages. An implementer must provide all
 * four abstract methods, so the interface cannot be a lambda target, while onTrackError has an
 * empty default and may be left out.
 */
package com.miberen.mapapp;

public interface TrackListener {
    void onTrackEvent(long timestamp, long value, int act);

    void onTrackStats(int trackID, long first, long second, long third, long fourth);

    void onTrackPoint(long timestamp, long accuracy, int source);

    void onTrackMessage(long timestamp, long altitude, int accuracy, String provider);

    /** Tile x/y of [zoom] could not be loaded. */
    default void onTrackError(long x, long y, int zoom) {
    }
}
