package com.miberen.mapapp

import geo.GeoPoint
import geo.GeoPoint3
import app.util.GeoMath

/**
 * Animates the map center along a geodesic line.
 *
 * @param duration Animation duration.
 * @param startPoint The start point.
 * @param endPoint The end point.
 */
class MapCenterAnimation(
    duration: Long,
    startPoint: GeoPoint3,
    endPoint: GeoPoint3
) : Animation2(duration, startPoint, endPoint) {

    private val geoCalc = GeoMath.BearingCalculator()

    /**
     * Map center start point
     */
    private val startPoint = GeoPoint()

    /**
     * The current map center
     */
    private val currentCenter = GeoPoint()

    /**
     * The calculated distance from start to end point.
     */
    private val totalDistance: Double

    /**
     * The calculated initial direction (necessary for the calculation of the destination when along a geodesic).
     */
    private var initialBearing: Double

    /**
     * Distance and initial bearing are computed once, and every frame then measures from the fixed
     * start point along that bearing.
     */
    init {
        this.startPoint.set(startPoint)
        totalDistance = geoCalc.distance(startPoint, endPoint)
        this.initialBearing = geoCalc.bearing(startPoint, endPoint).getInitialBearing()
    }

    override fun onTime(millisSinceStart: Long) {
        // Without a map view the frame is skipped.
        val mapView = getMapView() ?: return

        if (millisSinceStart < getEndTime()) {
            // b is the interpolated fraction of the way. For example, 500 ms into a 1000 ms
            // animation with a linear interpolator gives 0.5, which places the center at half of
            // totalDistance.
            val b = getInterpolator().getInterpolation(millisSinceStart / getDuration().toFloat())
            // currentCenter is reused as the output, so no point is allocated per frame.
            geoCalc.destination((getStartValue() as GeoPoint3), (totalDistance * b), initialBearing, currentCenter)
            mapView.setMapCenter(currentCenter)
        }
    }
}
