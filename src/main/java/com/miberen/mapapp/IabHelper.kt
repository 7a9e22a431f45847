package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Runs the billing set-up of the app's [MapSettings] for the start screen and delivers the
 * outcome on the main thread.
 */
class IabHelper(private val settings: MapSettings) {

    fun interface SetupListener {
        fun onInitFinished(result: MapSettings.BillingStateResult)
    }

    /** The Play Billing library needs at least Android 5.0. */
    fun isSupported(ctx: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    fun startSetup(application: Application, listener: SetupListener) {
        val mainHandler = Handler(Looper.getMainLooper())
        settings.initialize(application) { result ->
            if (Looper.myLooper() == Looper.getMainLooper()) listener.onInitFinished(result)
            else mainHandler.post { listener.onInitFinished(result) }
        }
    }
}
