package com.miberen.mapapp

/**
 * Lazily creates one shared instance from an argument (usually a Context) and hands it out until
 * [release] drops it; the next [getInstance] then creates a fresh one.
 */
open class SingletonHolder<T : Any, A>(private val creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }

    operator fun get(arg: A): T = getInstance(arg)

    /** The instance if one was created and not released, without creating one. */
    fun getInstanceOrNull(): T? = instance

    fun release() {
        synchronized(this) { instance = null }
    }
}
