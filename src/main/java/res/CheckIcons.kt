/*
 * Constant aliases of drawable resource ids: two for check results (ok and failed), openIcon, and
 * icons named after routing profiles, with shortest and eco variants for foot and car.
 */
package res

import com.miberen.mapapp.R

/** Icons of check results, routing profiles and the photo viewer. */
object CheckIcons {
    const val ok = R.drawable.check_ok
    const val failed = R.drawable.check_failed
    const val openIcon = R.drawable.openIcon
    const val foot = R.drawable.foot
    const val footShortest = R.drawable.footShortest
    const val hiking = R.drawable.hiking
    const val bicycle = R.drawable.bicycle
    const val trekking = R.drawable.trekking
    const val mountainBike = R.drawable.mountainBike
    const val car = R.drawable.car
    const val carEco = R.drawable.carEco
}
