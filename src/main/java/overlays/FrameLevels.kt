package overlays

/** The zoom levels [minZoom] to [maxZoom] a framed area has data for. */
data class FrameLevels(val minZoom: Int, val maxZoom: Int)
