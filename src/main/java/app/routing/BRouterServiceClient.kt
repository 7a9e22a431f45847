package app.routing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.util.ErrorLogger
import brouter.IBRouterService

/**
 * Base class for any engine that uses the BRouter service
 */
abstract class BRouterServiceClient protected constructor(private val context: Context) {

    /**
     * This is null until onServiceConnected runs, and null again after a disconnect. Binding
     * completes asynchronously, so calls right after construction see null.
     */
    private var service: IBRouterService? = null
    private var connected = false
    private var bindStarted = false

    /** Provides access to the bound service (null if not yet connected). */
    protected val boundService: IBRouterService?
        get() = service

    // created before binding, so it is ready when bindService is called
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = IBRouterService.Stub.asInterface(binder)
            connected = true
            // bindStarted is also set here, so it ends up true even if the value from bindService
            // was overwritten before the callback.
            bindStarted = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            service = null
            connected = false
        }
    }

    /**
     * Binding happens once, in the constructor. If the target service cannot be found, bindService
     * returns false and service stays null.
     */
    init {
        try {
            val intent = Intent().apply {
                setClassName("btools.routingapp", "btools.routingapp.BRouterService")
            }

            bindStarted = context.bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        } catch (e: Exception) {
            // Exceptions such as a refused binding are only logged.
            ErrorLogger.logError(e)
        }
    }
}
