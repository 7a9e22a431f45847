package tasks

import android.app.Activity
import androidx.preference.PreferenceManager
import cachemap.CacheMapType
import cachemap.TrackRouteCacheTask

/**
 * A [TrackRouteCacheTask] for the developer actions: caches zoom 10 to 16 of the map's current layer
 * within 1 km of track or route [itemId] ([type] is a [CacheMapType] ordinal), at [scalePercent] % scale,
 * without a cached-map row.
 */
@Suppress("FunctionName")
fun CacheMapTrackOrRouteTask(
    activity: Activity,
    type: Int = CacheMapType.Track.ordinal,
    itemId: Long = 1L,
    scalePercent: Int = 100,
): TrackRouteCacheTask {
    val layerId = PreferenceManager.getDefaultSharedPreferences(activity).getLong("map.layer.id", -1L)
    return TrackRouteCacheTask(
        activity, CacheMapType.entries[type], layerId, 10, 16, scalePercent / 100f, itemId, -1L, 1
    )
}
