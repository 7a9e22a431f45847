/*
 * Gathers the Android resource ids that routing code needs into one object, as compile-time
 * constants taken from the generated R class, so routing code refers to these names rather than to
 * resource names directly.
 */
package app.routing

import com.miberen.mapapp.R

/** Texts of routing profiles, route instructions and tracking, and the route-sheet transitions. */
object ResIds {
    /**
     * Each profile constant holds a string resource id, not text; a Context is needed to resolve
     * it into a label.
     */
    const val foot_walking = R.string.routing_profile_foot_walking
    const val foot_hiking = R.string.routing_profile_foot_hiking
    const val cycling_regular = R.string.routing_profile_cycling_regular
    const val cycling_mountain = R.string.routing_profile_cycling_mountain
    const val driving_car = R.string.routing_profile_driving_car
    const val FINISH = R.string.nav_instruction_finish
    const val WITH_STREET = R.string.nav_instruction_with_street
    const val WITHOUT_STREET = R.string.nav_instruction_without_street
    const val navWarningMessage = R.string.nav_warning_message
    const val trackLabel = R.string.tracking_track_label

    object Anim {
        const val enter = R.anim.enter
        const val exit = R.anim.exit
    }
}
