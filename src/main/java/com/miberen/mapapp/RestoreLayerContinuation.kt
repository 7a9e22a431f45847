/*
 * Finds the map layer to show and records its timestamp as the activity's layer id. With no saved
 * bundle, it first tries the layer uuid stored in preferences. If there is a bundle, or the uuid
 * is missing, blank or not found, it falls back to the given id. Any exception is logged and added
 * as an error to a new debug log, which is returned with the layer, or with null if no layer was
 * found.
 */
package com.miberen.mapapp

import android.content.SharedPreferences
import android.os.Bundle
import app.util.ErrorLogger
import app.util.ExceptionMessages

/**
 * Restores the map layer, from the stored layer uuid or else from the given layer id.
 */
private class RestoreLayerContinuation(
    private val bundle: Bundle?,
    private val preferences: SharedPreferences,
    private val activity: MapActivity,
    private val messages: MessageLog,
    private val id: Long
) {
    suspend operator fun invoke(): Pair<TiledMapLayer?, MessageLog> {
        val debugMsg = MessageLog()

        var tml: TiledMapLayer? = null
        try {
            if (bundle == null) {
                tml = preferences.getString("map.layer.uuid", null)
                    ?.takeIf { !it.isBlank() }
                    ?.let {
                        activity.layerManager.getLayerByUuid(activity, it, messages)
                    }
            }

            if (tml == null) {
                // The uuid lookup writes to the caller's messages, but this id lookup writes to
                // the returned debug log.
                tml = activity.layerManager.getLayer(activity, id, true, debugMsg)
            }

            tml?.let {
                activity.layerId = it.timestamp
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
            debugMsg.addError("Exception", ExceptionMessages.getMessage(e))
        }

        return Pair(tml, debugMsg)
    }
}

/** Restores the map layer; run off the main thread. */
suspend fun restoreLayer(bundle: Bundle?, preferences: SharedPreferences, activity: MapActivity, messages: MessageLog, id: Long) =
    RestoreLayerContinuation(bundle, preferences, activity, messages, id)()
