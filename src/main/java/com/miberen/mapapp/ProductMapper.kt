/*
 * Turns an app ProductItem into a Billing Library product query entry, using its sku as the
 * product id and always the in-app type.
 */
package com.miberen.mapapp

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams

object ProductMapper {

    /** The app sells one-time (in-app) products. */
    fun toQueryProduct(item: ProductItem): QueryProductDetailsParams.Product =
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(item.sku)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
}
