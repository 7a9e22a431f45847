/*
 * Walks a square spiral over grid cells outward from row 0, column 0, one cell per step call, with
 * row growing downward. Ring k borders a square of side 2k+1 and holds 8k cells. step moves,
 * counts the move, finds the new cell's ring and offset, and from them picks the next direction.
 * Nothing here sets the reached flags to true; step returns false once all four are.
 */
package app.util

class SpiralWalker {
  companion object SpiralFactory {
    private val clockwiseOrder = arrayOf(
      SpiralDirection.RIGHT,
      SpiralDirection.DOWN,
      SpiralDirection.LEFT,
      SpiralDirection.UP,
    )
    private val counterClockwiseOrder = arrayOf(
      SpiralDirection.DOWN,
      SpiralDirection.RIGHT,
      SpiralDirection.UP,
      SpiralDirection.LEFT,
    )
  }

  private var steps = 0;
  private var ring = 0;
  private var direction = SpiralDirection.LEFT;
  private var directions = arrayOf<SpiralDirection>();
  private var orientation = SpiralOrientation.CLCK_WISE;
  private var ringStart = 0;
  private var segmentLength = 0;
  private var ringEnd = 0;
  private var started = false;

  public var row = 0
    private set;
  public var column = 0
    private set;
  public var isTopReached = false;
  public var isRightReached = false;
  public var isBottomReached = false;
  public var isLeftReached = false;

  public enum class SpiralDirection {
    LEFT, UP, RIGHT, DOWN
  }

  public enum class SpiralOrientation {
    CLCK_WISE, COUNTER_CLCK_WISE;

  }

  constructor() {
    this.setOrientation(SpiralOrientation.CLCK_WISE);
  }

  private fun ringSize(layer: Int): Int {
    if (layer == 0) {
      return 1;
    }
    val inner = this.sideLength(layer - 1);
    val outer = this.sideLength(layer);
    return outer * outer - inner * inner;
  }

  private fun sideLength(layer: Int): Int {
    return 2 * layer + 1;
  }

  /**
   * Smallest ring whose cumulative cell count exceeds steps: steps 1 to 8 are ring 1, and step 9
   * is ring 2.
   */
  private fun ringOf(steps: Int): Int {
    var ring = 0;
    var total = 0;
    while (true) {
      total += this.ringSize(ring);

      if (total > steps) {
        return ring;
      }
      ring++;
    }
  }

  private fun offsetInRing(steps: Int, layer: Int): Int {

    if (layer == 0) {
      return 0;
    }

    val prevSide = this.sideLength(layer - 1);
    return steps - prevSide * prevSide;
  }

  public fun step(): Boolean {
    when (direction) {
      SpiralDirection.LEFT -> column--
      SpiralDirection.UP -> row--
      SpiralDirection.RIGHT -> column++
      SpiralDirection.DOWN -> row++
    }

    this.steps++;

    val layer = this.ringOf(this.steps);
    val layerChanged = this.ring != layer;
    this.ring = layer;

    if (layerChanged) {
      this.ringStart = this.sideLength(layer - 1);
      this.ringEnd = this.sideLength(layer);
      val layerSize = this.ringSize(this.ring);
      // This is (8k − (2k−1) − (2k+1)) / 2 = 2k; ring 2 gets ringStart 3 and segmentLength 4.
      this.segmentLength = (layerSize - this.ringStart - this.ringEnd) / 2;
    }

    val offset = this.offsetInRing(this.steps, this.ring);

    // Ring k uses order index 1 for its first 2k−1 offsets, 2 and 3 for the next 2k each, and 0
    // for the last 2k+1. Clockwise, ring 1 visits row,column (0,1), (1,1), (1,0), (1,−1), (0,−1),
    // (−1,−1), (−1,0), (−1,1).
    val directionIndex = when {
      offset < this.ringStart -> 1;
      offset < this.ringStart + this.segmentLength -> 2;
      offset < this.ringStart + 2 * this.segmentLength -> 3;
      else -> 0;
    }

    this.direction = this.directions[directionIndex];

    return !(this.isTopReached && this.isRightReached && this.isBottomReached && this.isLeftReached);
  }

  public fun reset() {
    this.column = 0;
    this.row = 0;
    this.steps = 0;
    this.ring = 0;
    this.ringEnd = 0;
    this.segmentLength = 0;
    this.ringStart = 0;
    // directions[0] is the same first move that setOrientation picks.
    this.direction = this.directions[0];
    this.started = false;
    this.isLeftReached = false;
    this.isBottomReached = false;
    this.isRightReached = false;
    this.isTopReached = false;
  }

  /**
   * Sets the order and the first move only; position and step count stay as they are.
   */
  public fun setOrientation(orientation: SpiralOrientation) {

    this.orientation = orientation;

    if (orientation == SpiralOrientation.CLCK_WISE) {
      this.directions = clockwiseOrder;
      this.direction = SpiralDirection.RIGHT;
    } else {
      this.directions = counterClockwiseOrder;
      this.direction = SpiralDirection.DOWN;
    }
  }
}
