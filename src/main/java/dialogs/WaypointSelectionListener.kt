package dialogs

/** Receives the waypoints loaded for a selection, to show them. */
interface WaypointSelectionListener {
    fun onItemsLoaded(items: java.util.ArrayList<*>)
}
