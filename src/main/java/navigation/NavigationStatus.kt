package navigation

/** Phase of a guidance (parcelled by ordinal in [NavigationState]). */
enum class NavigationStatus {
    NotStarted,
    Navigating,
    Arrived
}
