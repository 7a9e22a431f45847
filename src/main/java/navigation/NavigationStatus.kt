package navigation

/** Where a navigation along a route stands. */
enum class NavigationStatus {
    NotStarted,
    Navigating,
    OffRoute,
    Arrived,
}
