package com.miberen.mapapp

/** Answer of a product-details query. */
interface ProductDetailsListener {
    fun onProductsLoaded(products: List<ProductDetailsWrapper>)
    fun onError(msg: String)
}
