/*
 * Animates a fractional zoom value from start to end over a duration. Each interpolated value is
 * written to the view as an integer zoom level plus a base scale.
 */
package com.miberen.mapapp;

import app.util.Logger;

public final class ZoomAnimation extends Animation2 {
    private final double delta;

    public ZoomAnimation(long duration, double start, double end) {
        super(duration, start, end);
        // The span is computed once, so each frame only adds factor times delta to the start
        // value.
        this.delta = end - start;
    }

    @Override
    public void onTime(long curTime) {
        ScreenTileMapView2 tmv = getView();
        if (tmv == null) return;

        // Frames at or after the end time change nothing on the view.
        if (curTime < getEndTime()) {
            float timeF = (float) curTime / (float) getDuration();
            float factor = getInterpolator().getInterpolation(timeF);

            double curVal = ((Number) getStartValue()).doubleValue() + factor * this.delta;

            // Integer part is the zoom level, the fraction becomes the base scale.
            int zoom = (int) Math.floor(curVal);
            // For example, 3.25 gives zoom 3 and base scale 1.25, so the scale stays within 1 up
            // to but not including 2.
            float bs = (float) (curVal - (double) zoom) + 1.0f;

            // The zoom level is set only when it changes, while the base scale is set on every
            // frame.
            if (zoom != tmv.getZoomLevel()) {
                tmv.setZoomLevel(zoom);
            }
            tmv.setBaseScale(bs);

            Logger.i("zoom: " + zoom + ", baseScale: " + bs);
        }
    }
}
