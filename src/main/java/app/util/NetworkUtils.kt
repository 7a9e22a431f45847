package app.util

import android.content.Context
import android.net.ConnectivityManager

/** Questions about the device's current network connection. */
object NetworkUtils {

    private fun manager(ctx: Context) = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    @Suppress("DEPRECATION")
    fun isOnline(ctx: Context): Boolean = manager(ctx)?.activeNetworkInfo?.isConnected == true

    fun isConnected(ctx: Context) = isOnline(ctx)
    fun isAvailable(ctx: Context) = isOnline(ctx)
    fun isNetworkAvailable(ctx: Context) = isOnline(ctx)

    /** Online lookups (address, coordinates services) need a connection. */
    fun isPluginEnabled(ctx: Context) = isOnline(ctx)

    /** A connection billed by volume, e.g. mobile data. */
    fun isMeteredConnection(ctx: Context): Boolean = isOnline(ctx) && manager(ctx)?.isActiveNetworkMetered == true

    fun isUnmeteredConnection(ctx: Context): Boolean = isOnline(ctx) && manager(ctx)?.isActiveNetworkMetered == false
}
