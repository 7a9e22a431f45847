package options

/** Defaults of the map-layer options. */
object LayerOptionDefaults {

    /** The folder under the cache root that holds the app's tile cache. */
    const val cacheId = "tilecache"
}
