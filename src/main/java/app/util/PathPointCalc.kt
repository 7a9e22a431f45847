package app.util

/**
 * Define what methods a PathPointCalc needs to have to be able to calculate a point given by a segment.
 */
abstract class PathPointCalc {

    private var listener: PathListener? = null
    /**
     * New instances are inactive until setActive(true).
     */
    private var active = false
    var isChanged = false

    abstract fun getPointOnPath(data: Any?, reuse: PathPoint? = null): PathPoint

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun isActive(): Boolean {
        return active
    }

    var pathListener: PathListener?
        get() = listener
        set(l) {
            listener = l
        }

    /**
     * Helper function to set the timestamp and mark the point as valid.
     *
     * @param reuse The path point to re-use.
     * @param newTimestamp the timestamp.
     */
    protected fun initReuse(reuse: PathPoint, newTimestamp: Long) {
        reuse.timestamp = newTimestamp
        reuse.isValid = true
    }
}
