package app.util

/** Builds the path of a tile's file from its indices. */
interface TilePathBuilder {
    fun buildPath(x: Long, y: Long, zoom: Int): String
}
