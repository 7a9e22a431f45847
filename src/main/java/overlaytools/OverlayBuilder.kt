package overlaytools

import mapoverlay.MapOverlay

/** Builds a [MapOverlay] request; the type defaults to a marker. */
class OverlayBuilder {

    private var type = OverlayType.MarkerOverlay

    fun setType(type: OverlayType): OverlayBuilder = apply { this.type = type }

    fun build(priority: MapOverlay.Priority): MapOverlay = MapOverlay(type, priority)
}
