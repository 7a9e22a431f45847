package geo

/** A tile index pair (x to the east, y to the south) in a zoom level's tile grid. */
class TilePoint(var x: Long = 0, var y: Long = 0) {

    fun set(x: Long, y: Long): TilePoint {
        this.x = x
        this.y = y
        return this
    }

    override fun toString() = "$x/$y"
}
