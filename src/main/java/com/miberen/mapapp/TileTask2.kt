/*
 * Base for runnable tile-loading jobs: it holds the tile, a cancel flag that subclasses read
 * through isCancelled, and a finished flag they set, and it takes its key and description from the
 * tile.
 */
package com.miberen.mapapp

import android.content.Context

/**
 * Base class to load map-tiles.
 *
 */
abstract class TileTask2(protected val tile: TileDescriptor) : Runnable {

    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    protected val isCancelled: Boolean
        get() = cancelled

    private var finished = false

    open val key: String?
        get() = tile.key

    fun getDescription(ctx: Context): String {
        return tile.layer.getDisplayName(ctx)
    }

    fun isFinished(): Boolean {
        return finished
    }

    protected fun setFinished(finished: Boolean) {
        this.finished = finished
    }

    override fun toString(): String {
        return tile.toString()
    }
}
