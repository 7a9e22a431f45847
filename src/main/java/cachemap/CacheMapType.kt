package cachemap

/** What a map download covers; the ordinal travels as the `cacheMapType` extra. */
enum class CacheMapType {
    BBox, Track, Route
}
