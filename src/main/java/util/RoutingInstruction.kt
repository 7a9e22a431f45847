package util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.util.RoutingInstruction as NetworkMonitor

/**
 * Watches what would break a running map download and tells the [listener]: [Listener.onStart] when the
 * device storage runs low, [Listener.onStop] when there is room again, [Listener.onCancel] when the network
 * is lost. Ends with [dispose].
 */
class RoutingInstruction(activity: Activity, private val listener: Listener) {

    interface Listener {
        fun onStart()
        fun onStop()
        fun onCancel()
    }

    private val appContext = activity.applicationContext

    @Suppress("DEPRECATION")
    private val storageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_DEVICE_STORAGE_LOW -> listener.onStart()
                Intent.ACTION_DEVICE_STORAGE_OK -> listener.onStop()
            }
        }
    }

    private val network = NetworkMonitor(activity, object : NetworkMonitor.Listener {
        override fun refreshNetworkLabel() {}
        override fun updateNetworkLabel() {}
        override fun onNetworkUnavailable() = listener.onCancel()
    })

    init {
        @Suppress("DEPRECATION")
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_DEVICE_STORAGE_LOW)
            addAction(Intent.ACTION_DEVICE_STORAGE_OK)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(storageReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(storageReceiver, filter)
        }
    }

    fun dispose() {
        network.stop()
        try {
            appContext.unregisterReceiver(storageReceiver)
        } catch (e: IllegalArgumentException) {
            // already gone
        }
    }
}
