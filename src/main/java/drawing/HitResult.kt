package drawing

/** An item an overlay found under a touch: its [index] in the overlay's list and the touch position in px. */
class HitResult<T>(val item: T) {
    var index: Int = -1
    var x: Int = 0
    var y: Int = 0
}
