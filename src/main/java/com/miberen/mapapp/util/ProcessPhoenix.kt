package com.miberen.mapapp.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * Restarts the app: starts its launcher activity in a fresh task and ends the current process, so every
 * setting read at start (cache folder, language, layers) is read again.
 */
object ProcessPhoenix {

    fun triggerRebirth(ctx: Context) {
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent().setClassName(ctx, "com.miberen.mapapp.MapAppStartActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ctx.startActivity(intent)
        if (ctx is Activity) ctx.finish()
        Process.killProcess(Process.myPid())
    }
}
