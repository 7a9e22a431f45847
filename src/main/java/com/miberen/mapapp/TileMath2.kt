/*
 * Moves between tiles in a pyramid where each zoom level doubles the tile grid on both axes.
 * Children, parent and quadrant are written into objects the caller supplies, so repeated calls
 * need not allocate. TileCoord compares and hashes by x, y and zoom, so it can serve as a hash-map
 * key.
 */
package com.miberen.mapapp

/**
 * Helper functions to do math with tile coordinates.
 */
class TileMath2(){

    /**
     * A tile coordinate descriptor. Used for back-and-forth conversions.
     */
    class TileCoord(var tileX: Long = 0, var tileY: Long = 0, var zoom: Int = 0) {
        override fun equals(other: Any?): Boolean {
            if (other is TileCoord) {
                return (other.tileX == this.tileX && other.tileY == this.tileY && other.zoom == this.zoom)
            }
            return false
        }

        override fun hashCode(): Int {
            var result = tileX.hashCode()
            result = 31 * result + tileY.hashCode()
            result = 31 * result + zoom
            return result
        }


        override fun toString() = "tx: $tileX, ty: $tileY, z: $zoom"
    }

    /**
     * Children come in order (2x,2y), (2x+1,2y), (2x,2y+1), (2x+1,2y+1) at zoom z+1; e.g. tile
     * (3,5) at zoom 2 gives (6,10), (7,10), (6,11), (7,11) at zoom 3.
     */
    fun subdivide(x: Long, y: Long, z: Int, reuse: Array<TileCoord>?): Array<TileCoord> {

        // A reuse array shorter than 4 is rejected; in a longer one only the first four entries
        // are overwritten.
        if (reuse != null && reuse.size < 4) {
            throw IllegalArgumentException("a tile has 4 children!")
        }

        val tiles = reuse ?: arrayOf<TileCoord>(TileCoord(), TileCoord(), TileCoord(), TileCoord())

        tiles[3].zoom = z + 1
        tiles[2].zoom = tiles[3].zoom
        tiles[1].zoom = tiles[2].zoom
        tiles[0].zoom = tiles[1].zoom

        tiles[0].tileX = 2 * x
        tiles[0].tileY = 2 * y
        tiles[1].tileX = 2 * x + 1
        tiles[1].tileY = tiles[0].tileY
        tiles[2].tileX = tiles[0].tileX
        tiles[2].tileY = 2 * y + 1
        tiles[3].tileX = tiles[1].tileX
        tiles[3].tileY = tiles[2].tileY

        return tiles
    }

    fun parentInto(tileX: Long, tileY: Long, z: Int, reuse: TileCoord): Boolean {
        // Zoom 0 has no parent, so reuse is left untouched and false is returned. Integer halving
        // maps both 6 and 7 to 3.
        if (z > 0) {
            reuse.tileX = tileX / 2
            reuse.tileY = tileY / 2
            reuse.zoom = z - 1

            return true
        }
        return false
    }

    fun quadrantInto(tileX: Long, tileY: Long, reuse: IntArray): Boolean {
        // Parity of each coordinate: 0 for even and 1 for odd; a negative odd value gives -1,
        // because % keeps the sign.
        reuse[0] = (tileX % 2).toInt()
        reuse[1] = (tileY % 2).toInt()

        return true
    }

    companion object
}
