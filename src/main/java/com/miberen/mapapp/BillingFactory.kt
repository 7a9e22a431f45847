package com.miberen.mapapp

import android.app.Application

/**
 * Companion base that keeps one billing object of type [T] per process.
 */
open class BillingFactory<T : MapSettings>(private val creator: (Application) -> T) {

    @Volatile
    private var instance: T? = null

    fun create(application: Application): T =
        instance ?: synchronized(this) {
            instance ?: creator(application).also { instance = it }
        }
}
