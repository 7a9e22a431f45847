package app.util

/** Builds the local path of a tile image from its column, row and zoom. */
interface TilePathBuilder {
    fun buildPath(x: Long, y: Long, zoom: Int): String
}
