/*
 * Keeps a single instance per process, backed by the private "purchases" preferences. saveSkus
 * replaces the whole stored set. loadSkus returns a copy, or an empty set when nothing is stored,
 * and hasProPurchase is true as soon as any SKU is stored.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the SKUs of the last verified purchases, so the licence state survives a start without a
 * store connection.
 */
class LocalPurchaseStore private constructor(ctx: Context) {

    private val prefs: SharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveSkus(ctx: Context, skus: List<String>) {
        // Converting to a set collapses duplicate SKUs.
        prefs.edit().putStringSet(KEY_SKUS, skus.toSet()).apply()
    }

    /**
     * The set returned by getStringSet must not be modified, so it is copied.
     */
    fun loadSkus(): Set<String> = prefs.getStringSet(KEY_SKUS, null)?.toSet() ?: emptySet()

    fun hasProPurchase(): Boolean = loadSkus().isNotEmpty()

    companion object {
        private const val PREFS_NAME = "purchases"
        private const val KEY_SKUS = "verified_skus"

        @Volatile
        private var instance: LocalPurchaseStore? = null

        fun getInstance(ctx: Context): LocalPurchaseStore =
            instance ?: synchronized(this) {
                // Keeps the application context so that the singleton never holds on to an
                // activity.
                instance ?: LocalPurchaseStore(ctx.applicationContext).also { instance = it }
            }
    }
}
