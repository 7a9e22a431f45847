package com.miberen.mapapp

/** What the start screen hears from the licence agreement shown before the cache root is chosen. */
interface CacheRootCallbacks {
    fun onLicenseAccepted()
}
