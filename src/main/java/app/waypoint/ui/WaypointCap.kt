package app.waypoint.ui

/** The items a waypoint export takes. */
typealias WaypointCap = model.Waypoint
