package overlaytools

/** Kinds of overlays the specifics can add to the map. */
enum class OverlayType {
    MarkerOverlay
}
