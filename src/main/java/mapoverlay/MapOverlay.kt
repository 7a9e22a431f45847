package mapoverlay

import overlaytools.OverlayType

/**
 * A map overlay requested from the app's specifics (e.g. the marker of a tapped point), with how
 * strongly it is wanted and whether the licensed variant may be shown.
 */
class MapOverlay(val type: OverlayType, val priority: Priority) {

    enum class Priority { MUST, OPTIONAL }

    var isLicensed = false
        private set

    fun setLicensed(licensed: Boolean) {
        isLicensed = licensed
    }
}
