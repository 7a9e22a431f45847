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

    private var engine: BRouterEngine? = null

    /**
     * One engine, bound to the service on the application context, serves every call.
     */
    override fun getRouteRequester(ctx: Context, lang: String?): RouteRequester {
        return engine ?: BRouterEngine(ctx.applicationContext).also { engine = it }
    }

    companion object
}
