package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Abstract base class for downloaders.
 *
 * @see TileDownloadHandler
 */
abstract class AbstractDownloader : TileDownloadHandler {

    private var configEntry: ActivityResultHandler.Callbacks? = null

    protected fun getConfigEntry() = configEntry

    /**
     * Does nothing by default. Subclasses that need the context or handler must override it.
     */
    override fun init(ctx: Context, config: ActivityResultHandler) {}

    /**
     * Builds the temp-filename for a tile-download.
     */
    protected fun getTempFile(outFile: File) = File(outFile.parentFile, outFile.name + ".dwn")
}
