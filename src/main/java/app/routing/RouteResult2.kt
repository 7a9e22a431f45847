/*
 * The no-argument constructor marks success; the message constructor marks failure and stores the
 * message.
 */
package app.routing

import model.Route

/**
 * Data object for routing operation results.
 */
class RouteResult2 {
    val points: ArrayList<Route> = ArrayList()
    val isSuccess: Boolean
    var errorMessage: String? = null
        private set

    constructor() {
        isSuccess = true
    }

    constructor(errorMsg: String) {
        isSuccess = false
        errorMessage = errorMsg
    }
}
