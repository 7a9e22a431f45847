package com.miberen.mapapp

/**
 * Abstraction for in-app-billing products/sku (items).
 *
 */
class ProductItem (val sku: String, val isOwned: Boolean, val consumable:Boolean = false)
