package com.miberen.mapapp

import model.Route

/**
 * Hands a route that is too large for an argument bundle from one screen to the next: one
 * [hold]s it, the receiver [take]s it.
 */
object RouteHolder {

    @Volatile
    private var route: Route? = null

    fun hold(route: Route?) {
        this.route = route
    }

    /** The held route, if any; it stays held. */
    fun peek(): Route? = route

    /** The held route, if any; the holder is empty afterwards. */
    fun take(): Route? = route.also { route = null }
}
