package app.util

/** Plane vector arithmetic over point types, used to project points onto segments. */
object VectorOperations {
    interface Ops<T> {
        fun squaredDistance(o1: T, o2: T): Double
        fun dot(o1: T, o2: T): Double
        fun subtract(o1: T, o2: T): T
        fun scale(v: T, d: Double): T
    }
}
