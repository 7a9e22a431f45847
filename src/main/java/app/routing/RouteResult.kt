package app.routing

import model.Route

/**
 * Result of a route calculation with [RouteRequester].
 * Contains the route in case of success or an error
 * message if the route calculation failed.
 */
class RouteResult {

    /**
     * Exactly one of route and errorMessage is set, chosen by the constructor, and neither changes
     * afterwards.
     */
    var route: Route? = null
        private set

    var errorMessage: String? = null
        private set


    constructor(route: Route) {
        this.route = route
    }

    constructor(errMsg: String) {
        this.errorMessage = errMsg
    }
}
