package app.routing

import android.content.Context

/**
 * [RouteRequesterBase] for the offline BRouter service
 */
class BRouterOfflineProvider : RouteRequesterBase("brouter_offline", "BRouter offline") {

    /**
     * This is always true, so this provider always reports itself enabled.
     */
    private val supportsOffline: Boolean = true

    override fun isEnabled(): Boolean {
        return supportsOffline
    }

    /**
     * Each call creates a new engine, and each engine binds the service again.
     */
    override fun getRouteRequester(ctx: Context, lang: String?): RouteRequester {
        return BRouterEngine(ctx)
    }

    companion object
}
