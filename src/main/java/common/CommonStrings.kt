/*
 * Gathers string resource ids of the generated R class as constants under shorter names, so other
 * code can refer to them through this object.
 */
package common

import com.miberen.mapapp.R

/**
 * Strings shared by several screens (ids of the generated R).
 */
object CommonStrings {
    const val appName = R.string.app_name
    const val checkError = R.string.checkError
    const val checkFailed = R.string.checkFailed
    const val checkInProgress = R.string.checkInProgress
    /**
     * checkPassed has no string of its own; it reuses the ok string.
     */
    const val checkPassed = R.string.ok
    const val customLabel = R.string.customLabel
    const val delete = R.string.delete
    const val description = R.string.description
    const val details = R.string.details
    const val download = R.string.download
    const val fallbackLabel = R.string.fallbackLabel
    const val fieldType19 = R.string.fieldType19
    const val fieldType50 = R.string.fieldType50
    const val fieldType51 = R.string.fieldType51
    const val gpxCreator = R.string.gpxCreator
    const val labelNotPinned = R.string.labelNotPinned
    const val labelPinned = R.string.labelPinned
    const val loading = R.string.loading
    const val name = R.string.name
    const val open_drawer = R.string.open_drawer
    const val route = R.string.route
    const val routeName = R.string.routeName
    const val sparkline = R.string.sparkline
    /**
     * The Kotlin name differs from the resource name system_check.
     */
    const val systemCheck = R.string.system_check
    const val waypoint = R.string.waypoint
}
