package com.miberen.mapapp

/** What is known about a map file of a layer (its [MapItemBase]). */
object TiledLayerInfo {

    /** Whether the file could be read; [message] tells why not. */
    class LoadResult(val isSuccess: Boolean = true, val message: String? = null)
}
