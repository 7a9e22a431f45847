/*
 * Exposes the route mediator API as a provider, and each call builds a new engine with an empty
 * cache.
 */
package app.routing

import android.content.Context

/**
 * [RouteRequesterBase] for the route mediator API
 */
class RouteMediatorProvider : RouteRequesterBase("miberen_route_mediator", "Example Routemediator") {

    override fun getRouteRequester(ctx: Context, lang: String?): RouteRequester {
        return RouteMediatorEngine()
    }

    companion object
}
