package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.net.ConnectivityManagerCompat
import app.waypoint.ui.MessageDialog
import com.miberen.mapapp.R

/**
 * Watches the network connection for the map-download screens: tells the [listener] when it changes or is
 * lost (until [stop]), names it, and checks before a download that it may use it ([checkConnection]).
 */
class RoutingInstruction(activity: Activity, private val listener: Listener) {

    interface Listener {
        /** A network came up; the label may have changed. */
        fun refreshNetworkLabel()
        /** The kind of the connection (e.g. metered) changed. */
        fun updateNetworkLabel()
        fun onNetworkUnavailable()
    }

    private val appContext = activity.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post { listener.refreshNetworkLabel() }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            handler.post { listener.updateNetworkLabel() }
        }

        override fun onLost(network: Network) {
            handler.post { if (!isConnected(appContext)) listener.onNetworkUnavailable() }
        }
    }

    init {
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback
            )
            registered = true
        } catch (e: RuntimeException) {
            ErrorLogger.logException(e)
        }
    }

    /** Names the current connection, e.g. "Wi-Fi". */
    fun getNetworkLabel(ctx: Context): String = ctx.getString(networkLabelRes(ctx))

    fun stop() {
        if (registered) {
            registered = false
            try {
                cm.unregisterNetworkCallback(callback)
            } catch (e: IllegalArgumentException) {
                // not registered
            }
        }
    }

    fun dispose() = stop()

    companion object {

        @Suppress("DEPRECATION")
        fun isConnected(ctx: Context): Boolean =
            (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

        fun isMetered(ctx: Context): Boolean =
            ConnectivityManagerCompat.isActiveNetworkMetered(ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

        @Suppress("DEPRECATION")
        private fun networkLabelRes(ctx: Context): Int {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (!isConnected(ctx)) return R.string.networkUnavailable
            if (Build.VERSION.SDK_INT >= 23) {
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                return when {
                    caps == null -> R.string.network_other
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> R.string.network_wifi
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> R.string.network_ethernet
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> R.string.network_mobile
                    else -> R.string.network_other
                }
            }
            return when (cm.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> R.string.network_wifi
                ConnectivityManager.TYPE_ETHERNET -> R.string.network_ethernet
                ConnectivityManager.TYPE_MOBILE -> R.string.network_mobile
                else -> R.string.network_other
            }
        }

        /**
         * True if a download may start now. Without a connection the user is told so; on a metered one the
         * user is asked first, and a yes comes back to the screen as dialog result [actionCode] with the
         * item [id] as extra `_id`.
         */
        fun checkConnection(ctx: Context, id: Long, actionCode: Int): Boolean {
            if (!isConnected(ctx)) {
                Toast.makeText(ctx, R.string.networkUnavailable, Toast.LENGTH_SHORT).show()
                return false
            }
            if (!isMetered(ctx)) return true
            val dlg = MessageDialog()
            dlg.arguments = Bundle().apply {
                putString("msg", ctx.getString(R.string.download_on_metered_question))
                putString("bt.pos.txt", ctx.getString(R.string.download))
                putInt("action", actionCode)
                putParcelable("returnData", Intent().putExtra("_id", id))
            }
            FragmentNavigator.showDialog(ctx, dlg)
            return false
        }

        fun canStartDownload(ctx: Context, id: Long, actionCode: Int): Boolean = checkConnection(ctx, id, actionCode)
    }
}
