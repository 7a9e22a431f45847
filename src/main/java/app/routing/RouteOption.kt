/*
 * Pairs a route profile with a provider name and a display label, which defaults to the lookup in
 * CM.ProviderNames. Setting priority flags the option as customized. The nested enum lists the
 * profiles with their API names and maps a profile name to a localized label.
 */
package app.routing

import android.content.Context
import com.miberen.mapapp.CM
import res.AppStrings as ResIds

class RouteOption(
    val routeProfile: RouteProfile,
    val name: String,
    val label: String = CM.ProviderNames.labelFor(name)
) {

    /**
     * profile returns the same value as routeProfile.
     */
    val profile: RouteProfile get() = routeProfile

    companion object {}

    /**
     * Route provider profiles.
     *
     * @param apiName The name of this profile.
     */
    enum class RouteProfile(val apiName: String) {
        FootWalking("FootWalking"),
        FootHiking("FootHiking"),
        CyclingRegular("CyclingRegular"),
        CyclingMountain("CyclingMountain"),
        DrivingCar("DrivingCar");

        /**
         * The label is the API name itself, not localized.
         */
        val label: String get() = apiName

        companion object {

            /**
             * Get the localized label or null, if no label for that profile is available.
             */
            fun getLocalizedLabel(ctx: Context, profileName: String?): String? {
                // Matched by API name string; null or an unknown name yields null.
                return if (profileName == FootWalking.apiName) ctx.getString(ResIds.foot_walking)
                else if (profileName == FootHiking.apiName) ctx.getString(ResIds.foot_hiking)
                else if (profileName == CyclingRegular.apiName) ctx.getString(ResIds.cycling_regular)
                else if (profileName == CyclingMountain.apiName) ctx.getString(ResIds.cycling_mountain)
                else if (profileName == DrivingCar.apiName) ctx.getString(ResIds.driving_car)
                else null
            }
        }
    }

    var customName: String? = null

    private var _isCustomized = false
    val isCustomized: Boolean get() = _isCustomized

    /**
     * -1 until assigned; assigning any value, even -1, sets isCustomized to true.
     */
    private var _priority = -1
    var priority: Int
        get() = _priority
        set(value) {
            _isCustomized = true
            _priority = value
        }
}
