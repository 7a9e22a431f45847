package res

import com.miberen.mapapp.R

/** Colours of the waypoint label bubble. */
object Colors {
    const val bubbleBackground = R.color.bubbleBackground
    const val bubbleBorder = R.color.bubbleBorder
    const val bubbleText = R.color.bubbleText
}
