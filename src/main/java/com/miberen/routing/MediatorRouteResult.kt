package com.miberen.routing

/** The route mediator's JSON answer, read with Gson. */
class MediatorRouteResult {
    var success: Boolean = false
    var routes: List<MediatorRoute> = emptyList()
}

/** One route of the mediator: distance in metres, time in ms, an encoded path with elevations. */
class MediatorRoute {
    var provider: String? = null
    var distance: Double = 0.0
    var time: Long = 0L
    var pathEncoded: String? = null
    var instructions: List<MediatorRouteInstruction>? = null
    /** Which end of its interval an instruction refers to. */
    var instructionsReference: String? = null
    var ascent: Double? = null
    var descent: Double? = null
}

/** One instruction; [interval] holds the first and last path index it covers. */
class MediatorRouteInstruction {
    var interval: IntArray = IntArray(0)
    var type: Int = 0
    /** Milliseconds. */
    var duration: Long = 0L
    var text: String? = null
    var distance: Double = 0.0
    var exitNumber: Int? = null
    var turnAngleDegrees: Double? = null
}
