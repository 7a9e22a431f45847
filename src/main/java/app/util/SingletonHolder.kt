package app.util

/** Holds the one instance of [T], created from [creator] with the argument of the first request. */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }

    operator fun get(arg: A): T = getInstance(arg)

    /** Drops the instance (closing it when it can be closed); the next request creates a new one. */
    fun release() {
        synchronized(this) {
            (instance as? AutoCloseable)?.close()
            instance = null
        }
    }
}
