package app.routing

import android.content.Context

/**
 * Base class that provides a [RouteRequester].
 *
 * @param id The ID of this provider.
 * @param label The label.
 */
abstract class RouteRequesterBase(
    val id: String,
    val label: String,
) {

    /**
     * Nothing in this class sets enabled, so isEnabled() returns false unless a subclass overrides
     * it.
     */
    private var enabled = false

    open fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Get a [RouteRequester] for the given parameters.
     *
     * @param ctx The context.
     * @param overrideRouteTypeName Optional route type name.
     */
    abstract fun getRouteRequester(ctx: Context, overrideRouteTypeName: String? = null): RouteRequester
}
