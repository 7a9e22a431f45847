/*
 * Constants that alias R.bool ids; isTablet refers to the is_large_screen resource.
 */
package res

import com.miberen.mapapp.R

/** Screen-shape flags. */
object BoolRes {
    const val isLandscape = R.bool.is_landscape
    const val isTablet = R.bool.is_large_screen
}
