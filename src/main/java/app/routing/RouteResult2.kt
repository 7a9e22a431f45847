package app.routing

import geo.GeoPoint

/**
 * Data object for routing operation results.
 */
class RouteResult2 {
    val points: ArrayList<GeoPoint> = ArrayList()
    val isSuccess: Boolean
    var errorMessage: String? = null
        private set

    /**
     * This constructor marks success, and errorMessage stays null. Points start empty with either
     * constructor.
     */
    constructor() {
        isSuccess = true
    }

    constructor(errorMsg: String) {
        isSuccess = false
        errorMessage = errorMsg
    }
}
