package com.miberen.mapapp

import android.content.Context
import geo.GeoPoint as GeoPoint2
import geo.GeoPoint3
import geo.ScreenPoint
import java.io.File

/**
 * Extension function to init the map view from a [TiledMapLayer] based on the given
 * [GeoPoint3] instance.
 *
 * @param ctx A [Context] instance
 * @param cacheRoot The cache directory for the map tiles.
 * @param layer The tiled map layer, may be null.
 * @param callback The callback.
 * @param startPoint The initial center of the map.
 * @param zoomLevel The initial zoom level.
 */
fun MapViewController.initMapView(ctx: Context, cacheRoot: File, layer: TiledMapLayer?, callback: TileMapViewCallback, startPoint: GeoPoint3, zoomLevel: Int) {
    // Unpacks the start point into latitude and longitude for init.
    init(ctx, cacheRoot, layer, callback, startPoint.latitude, startPoint.longitude, zoomLevel)
}

/**
 * Returns the [ScreenPoint] for the given [GeoPoint2]. Helper method.
 */
fun MapViewController.resolveBounds(pd: GeoPoint2, reuse: ScreenPoint, shiftForLeftUpper: Boolean): ScreenPoint {
    return getProjectedPoint(pd.latitude, pd.longitude, reuse, shiftForLeftUpper)
}
