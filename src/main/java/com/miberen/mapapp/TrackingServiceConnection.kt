package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import app.util.ErrorLogger

/**
 * Helper for binding to the `TrackingService`.
 *
 * @property ctx The context.
 */
class TrackingServiceConnection(private val ctx: Context, private val listener: Listener? = null) {
    private var trackingService: TrackingService.TrackingControl? = null

    /**
     * Whether the service is currently bound.
     */
    private var bound = false

    /**
     * Connection to the `TrackingService`.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast requires the service to return a TrackingControl binder; any other binder
            // throws ClassCastException.
            trackingService = service as TrackingService.TrackingControl
            bound = true

            listener?.also {
                // The listener is told only about connections, never about disconnects.
                it.onTrackingServiceConnected(trackingService!!)
            }

        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The binding stays registered, so unbind() still calls unbindService.
            trackingService = null
        }
    }

    init {
        // Binding starts on construction. The service stays null until onServiceConnected runs
        // later on the main thread.
        ctx.bindService(
            Intent(ctx, TrackingService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
        bound = true
    }

    /**
     * Callback.
     */
    interface Listener {
        /**
         * @param trackingService The connected tracking service.
         */
        fun onTrackingServiceConnected(trackingService: TrackingService.TrackingControl)
    }

    /**
     * Unbind the service.
     */
    fun unbind() {
        if (bound) {
            try {
                ctx.unbindService(connection)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            } finally {
                // Cleared even if unbindService throws, so a second unbind call does nothing.
                bound = false
                trackingService = null
            }
        }
    }

    /**
     * Returns the tracking service or `null` if not bound or not yet ready.
     */
    fun getTrackingService() = this.trackingService
}
