package lib

import com.miberen.mapapp.R

/** Screen-shape flags of the map screen. */
object LibBools {
    const val largeLayout = R.bool.is_large_screen
}
