package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * One step of the app start: the start screen runs every initializer of [MapAppSpecifics.getInitializers]
 * off the UI thread once the cache root is known to be usable.
 */
abstract class AppStartInitializer {

    abstract fun initialize(ctx: Context, cacheRoot: File)
}
