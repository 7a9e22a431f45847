/*
 * Reports an error by showing its message in a long toast on the application context and sending
 * the same message to ErrorLogger; the error code is not used.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import app.util.ErrorLogger

class ToastErrorReporter(ctx: Context) : ErrorReporter {

    private val appContext: Context

    init {
        appContext = ctx.applicationContext
    }

    override fun onError(errorCode: ErrorReporter.ErrorCode, message: String?) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        ErrorLogger.logMessage(message)
    }
}
