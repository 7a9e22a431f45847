package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.location.Location
import drawing.DrawingContainer
import geo.LocationSource

/**
 * Base of the overlays that draw the track being recorded: its stored part is read in the
 * background ([loadTrackAsync]), new fixes arrive through [onLocationUpdate].
 */
abstract class AbstractTileOverlay(ctx: Context) : DrawingContainer() {

    private val appContext: Context = ctx.applicationContext ?: ctx

    @Volatile
    private var dataLoaded = false

    /** Whether the start of the track is marked with its icon. */
    var showStartIcon = true

    fun getContext(): Context = appContext

    fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    /** False while the stored track is being read. */
    fun isDataLoaded() = dataLoaded

    fun isStartIconVisible() = showStartIcon

    /** Fixes are taken only while the overlay is shown. */
    fun acceptsLocationUpdates() = isEnabled()

    /** Reads the stored part of the track in the background. */
    abstract fun loadTrackAsync()

    /** A recording started: the track is read afresh. */
    open fun onTrackStarted() = loadTrackAsync()

    /** A recording went on after a pause: the track is read again. */
    open fun onTrackContinued() = loadTrackAsync()

    /** A new fix; [record] tells whether it belongs to the recorded track. */
    abstract fun onLocationUpdate(loc: Location, source: LocationSource, record: Boolean)

    /** The overlay's symbol in lists of overlays, drawn over the whole [canvas]. */
    open fun drawPlaceholderIcon(canvas: Canvas) {}

    abstract fun setColor(color: Int)

    abstract fun setStrokeWidth(width: Float)
}
