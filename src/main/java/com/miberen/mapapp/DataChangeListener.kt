package com.miberen.mapapp

/** Told when rows of a store are deleted or changed. */
interface DataChangeListener {

    enum class Type { BLK_DOWNLOAD }

    fun onItemsDeleted(type: Type, ids: LongArray)

    fun onItemsChanged(type: Type, ids: LongArray)
}
