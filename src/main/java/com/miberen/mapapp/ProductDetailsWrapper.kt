package com.miberen.mapapp

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/** Store details of a product with its purchase, if there is one (it may still be pending). */
data class ProductDetailsWrapper(val productDetails: ProductDetails, val purchase: Purchase?)
