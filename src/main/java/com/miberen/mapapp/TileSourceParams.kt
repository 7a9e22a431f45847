package com.miberen.mapapp

import geo.BoundingBox
import java.io.File

/** How a map file is opened as a tile source. */
class TileSourceParams {

    /** The file at [path] shown under [name], with [themeName] for vector maps, its zooms and tile size. */
    class TileSourceParamsBuilder(
        path: String,
        val bounds: BoundingBox?,
        name: String,
        themeName: String?,
        val minZoom: Int,
        maxZoom: Int,
        tileSize: Int
    ) : FileTileLayer.FileConfig(File(path), name, themeName, tileSize, maxZoom)
}
