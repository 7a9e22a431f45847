package feature

import android.content.Context
import geo.GeoPoint

/** Answers feature queries for a map layer: the query URL for a point and the parsed answer. */
interface FeatureDataSource {

    /** The URL that asks for the features at [gp], or null when the layer has none there. */
    fun buildQuery(gp: GeoPoint): String?

    fun parseResult(ctx: Context, content: String): FeatureResult?
}
