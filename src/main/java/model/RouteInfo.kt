package model

import app.routing.model.InstructionReferenceMode

/**
 * The stored or computed facts of a route, without its points.
 */
class RouteInfo @JvmOverloads constructor(id: Long = -1L, name: String? = null) : WaypointRecord(id, name) {
    var desc: String? = null
    var activity: String? = null
    var icon: Int = 0
    /** Metres. */
    var distance: Double = 0.0
    /** Number of route points. */
    var points: Int = 0
    /** Creation time, ms since the epoch. */
    var time: Long = 0L
    /** Travel time in ms. */
    var duration: Long = 0L
    var imported: Boolean = false
    var parentId: Long = -1L
    var globalId: Long = 0L
    /** Elevation data state; above 0 when the points carry altitudes. */
    var elev: Int = 0
    var hasElevation: Boolean = false
    var hasContour: Boolean = false
    var hasInstructions: Boolean = false
    /** Stored source code of the route. */
    var src: Int = 0
    /** Routing service that computed the route, e.g. "brouter_offline". */
    var source: String? = null
    var provider: String? = null
    var profile: String? = null
    var instrRef: InstructionReferenceMode = InstructionReferenceMode.StartSegment
    var mode: Int = 0
    var type: Int = 0
    var valid: Boolean = false
    var optimized: Boolean = false

    var description: String?
        get() = desc
        set(value) { desc = value }
    val activityType: String? get() = activity
    val date: Long get() = time
    var rtime: Long
        get() = duration
        set(value) { duration = value }
    var isGroup: Boolean
        get() = isFolder
        set(value) { isFolder = value }
    var instructionReferenceMode: InstructionReferenceMode
        get() = instrRef
        set(value) { instrRef = value }
    val referenceMode: InstructionReferenceMode get() = instrRef

    fun hasPoints() = points > 0

    /** True for a route made from a track, whose full points are kept as its contour. */
    fun isTrack() = hasContour

    fun description() = desc
    fun distance() = distance
}
