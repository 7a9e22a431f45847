package com.miberen.mapapp

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager

/** Shows a map layer's credits (its attribution) once per layer, the first time the layer is shown. */
object CreditsNotice {
    private const val PREFIX = "credits.shown."

    fun isPending(ctx: Context, layerId: String): Boolean =
        !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREFIX + layerId, false)

    fun show(ctx: Context, layerLabel: String?, attribution: CharSequence, layerId: String) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PREFIX + layerId, true).apply()
        AlertDialog.Builder(ctx)
            .setTitle(layerLabel ?: ctx.getString(R.string.credits_title))
            .setMessage(attribution)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
