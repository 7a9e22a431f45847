/*
 * Providers come from MapAppSpecificsProvider on every call. getRouteRequester returns null only
 * when that list is empty; the three functions at the end return its result unchanged.
 */
package nav

import android.content.Context
import androidx.preference.PreferenceManager
import app.routing.RouteRequesterBase
import com.miberen.mapapp.MapAppSpecificsProvider

/**
 * The routing providers of the flavor; the one chosen in pref `routeprovider_id` is the default,
 * else the first enabled one.
 */
object RouteRequesters {
    const val PREF_PROVIDER_ID = "routeprovider_id"

    fun getProviders(ctx: Context): List<RouteRequesterBase> = MapAppSpecificsProvider.getInstance(ctx).getLayers()

    fun getRouteRequesterById(ctx: Context, id: String?): RouteRequesterBase? = getProviders(ctx).firstOrNull { it.id == id }

    fun getRouteRequester(ctx: Context): RouteRequesterBase? {
        // null when the preference was never set.
        val id = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_PROVIDER_ID, null)
        val providers = getProviders(ctx)
        // A provider saved in the preference is returned even when it is not enabled; the list is
        // fetched once here and again inside getRouteRequesterById.
        return getRouteRequesterById(ctx, id) ?: providers.firstOrNull { it.isEnabled() } ?: providers.firstOrNull()
    }

    fun getDefaultRouteRequester(ctx: Context) = getRouteRequester(ctx)
    fun getProvider(ctx: Context) = getRouteRequester(ctx)
    fun getSelectedProvider(ctx: Context) = getRouteRequester(ctx)
}
