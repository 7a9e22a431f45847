/*
 * Connects to Google Play Billing through one shared instance, loads the user's purchases, checks
 * their signatures and keeps track of owned SKUs and product details. Building the instance
 * creates the client with itself as both purchase and connection listener and starts connecting. A
 * successful setup runs queryPurchases, which chains an INAPP query into a SUBS query and hands
 * the merged set to processPurchases, which records, saves, acknowledges and reports it. A failed
 * setup instead fills ownedSkus from the local store. queryProductDetails chains two detail
 * requests, and the wrapped details take their purchase from purchasesBySku, so they reflect only
 * purchases processed before the query.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import app.util.ErrorLogger
import app.util.ExceptionMessages
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import res.AppStrings

/**
 * Singleton of the billing client.
 */
class BillingRepository private constructor(
    private val application: Application,
    private val publicKey: String,
    private val listener: PurchaseListener
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Holds the shared instance and the static callbacks that chain the asynchronous purchase and
     * product detail queries.
     */
    companion object {

        /**
         * Volatile so that a thread reading instance outside the lock sees a fully built object.
         */
        @Volatile
        var instance: BillingRepository? = null

        /**
         * Double-checked locking: only the first call builds the repository, and later calls
         * return the existing one and ignore their arguments.
         */
        fun getOrCreate(
            application: Application,
            pKey: String,
            callback: PurchaseListener
        ): BillingRepository {
            // The lock is taken only while instance is still null, so repeat calls after creation
            // do not synchronize.
            return instance ?: synchronized(this) {
                // Checked again inside the lock so that two threads racing past the first check do
                // not create two clients.
                instance ?: BillingRepository(
                    application,
                    pKey,
                    callback
                ).also { instance = it }
            }
        }

        /**
         * Handles the result of the INAPP purchases query and then queries the subscriptions.
         */
        private fun onInAppPurchasesResult(
            purchasesResult: HashSet<Purchase>,
            repository: BillingRepository,
            callback: PurchaseListener?,
            billingResult0: BillingResult,
            purchasesList0: List<Purchase>
        ) {
            // A failed INAPP query adds nothing but still goes on to the SUBS query, so
            // subscriptions can load on their own.
            if (billingResult0.responseCode == BillingClient.BillingResponseCode.OK) {
                ErrorLogger.log("queryPurchasesAsync INAPP results: ${purchasesList0.size}")
                purchasesResult.addAll(purchasesList0)
            }
            val params =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            // The same set is passed on, so INAPP and SUBS results end up merged and a purchase
            // seen twice is kept once.
            repository.billingClient.queryPurchasesAsync(params) { billingResult1, purchasesList1 ->
                onSubsPurchasesResult(
                    purchasesResult,
                    repository,
                    callback,
                    billingResult1,
                    purchasesList1
                )
            }
        }

        /**
         * Handles the result of the SUBS purchases query and processes all collected purchases.
         */
        private fun onSubsPurchasesResult(
            purchasesResult: HashSet<Purchase>,
            repository: BillingRepository,
            callback: PurchaseListener?,
            billingResult1: BillingResult,
            purchasesList1: List<Purchase>
        ) {
            // Only a successful SUBS response processes the merged set; if it fails, the INAPP
            // results gathered so far are not processed or reported.
            if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK) {
                ErrorLogger.log("queryPurchasesAsync SUBS results: ${purchasesList1.size}")
                purchasesResult.addAll(purchasesList1)
                // When called from setup, callback is the main listener, so processPurchases
                // reports a status change rather than onPurchasesLoaded.
                repository.processPurchases(purchasesResult, callback)
            }
        }

        /**
         * Handles the first product detail batch and, if products1 is not empty, requests the
         * second group and appends it to the same list. The listener receives one list with the
         * first group's details before the second group's.
         */
        private fun onProductDetailsLoaded(
            repository: BillingRepository,
            products1: ArrayList<QueryProductDetailsParams.Product>,
            listener: ProductDetailsListener,
            billingResult0: BillingResult,
            productDetails0: List<ProductDetails>
        ) {
            // Response code 0 is BillingResponseCode.OK.
            if (billingResult0.responseCode == 0) {
                val availProducts = arrayListOf<ProductDetailsWrapper>()

                val size1 = productDetails0.size
                for (ix in 0 until size1) {
                    val pd = productDetails0[ix]
                    // Later responses for the same product id overwrite earlier cached details.
                    repository.productDetailsById[pd.productId] = pd
                    availProducts.add(repository.wrapProductDetails(pd))
                }

                // With no second group, the first batch is reported at once and no second request
                // is made.
                if (products1.isEmpty()) {
                    listener.onProductsLoaded(availProducts)
                } else {
                    val params = QueryProductDetailsParams.newBuilder()
                        .setProductList(products1).build()
                    repository.billingClient.queryProductDetailsAsync(params) { billingResult1, productDetails1 ->
                        if (billingResult1.responseCode == 0) {
                            val size2 = productDetails1.size
                            for (ix in 0 until size2) {
                                val pd = productDetails1[ix]
                                repository.productDetailsById[pd.productId] = pd
                                availProducts.add(repository.wrapProductDetails(pd))
                            }
                            // The listener is called only when the second request also succeeds.
                            listener.onProductsLoaded(availProducts)
                        }
                    }
                }
            } else {
                // On failure of the first request the second group is never requested, and the
                // listener gets the library's debug message.
                listener.onError(billingResult0.debugMessage)
                ErrorLogger.log(
                    billingResult0.debugMessage
                )
            }
        }
    }

    /**
     * Persists the SKUs of verified purchases so they can be restored when billing is unavailable.
     */
    private val localStore: LocalPurchaseStore = LocalPurchaseStore.getInstance(application.applicationContext)

    /**
     * Filled only by verified purchases or by the cache fallback; nothing in this class removes
     * entries.
     */
    private val ownedSkus = HashSet<String>()
    /**
     * Holds both verified and pending purchases per SKU, and the last purchase processed for a SKU
     * wins.
     */
    private val purchasesBySku = HashMap<String, Purchase>()
    private val productDetailsById = HashMap<String, ProductDetails>()

    private val billingClient: BillingClient

    /**
     * The client must exist before startConnection runs, because its callbacks come back to this
     * object.
     */
    init {
        ErrorLogger.log("IABRepository5#init")
        billingClient = BillingClient
            .newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        startConnection()
    }

    /**
     * processPurchases calls onStatusChanged when given a callback and onPurchasesLoaded when not.
     */
    interface PurchaseListener {
        fun onPurchasesLoaded(purchases: Set<Purchase>)
        fun onStatusChanged(state: MapSettings.BillingStateResult)
    }

    /**
     * Runs each batch in a new coroutine on the Default dispatcher. For example, a batch with one
     * PURCHASED purchase that passes verification and one PENDING purchase marks only the first
     * one's SKUs as owned, records the pending one in purchasesBySku only, and leaves out
     * purchases in any other state.
     */
    private fun processPurchases(purchases: Set<Purchase>, callback: PurchaseListener? = null): Job =
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            ErrorLogger.log("processPurchases called")
            ErrorLogger.log("processPurchases newBatch content $purchases")
            val ctx = application.applicationContext

            val skus = arrayListOf<String>()

            for (purchase in purchases) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        val signatureOK = verifyPurchase(purchase)
                        if (signatureOK) {
                            storePurchase(purchase)
                            for (sku in purchase.products) { skus.add(sku) }
                        }
                    }

                    Purchase.PurchaseState.PENDING -> {
                        for (sku in purchase.products) { purchasesBySku[sku] = purchase }
                        ErrorLogger.log("Received a pending purchase of SKU: ${purchase.products}")
                    }
                }
            }
            // Saves only the verified SKUs of this batch, not the whole ownedSkus set.
            localStore.saveSkus(ctx, skus)
            // Acknowledge purchases
            acknowledgePurchases(purchases.toList())

            // This type check amounts to a null check, so any supplied callback gets a status
            // result and the main listener is not given the purchases.
            if (callback is PurchaseListener) {
                callback.onStatusChanged(MapSettings.BillingStateResult(MapSettings.BillingStateResult.BillingState.OK))
            } else {
                listener.onPurchasesLoaded(purchases)
            }
        }


    /**
     * Starts a fresh INAPP then SUBS query chain; the callback decides how processPurchases
     * reports the outcome.
     */
    private fun queryPurchases(callback: PurchaseListener? = null) {
        ErrorLogger.log("queryPurchasesAsync called")

        // A hash set, so a purchase returned more than once is processed only once.
        val seenPurchasesResult = hashSetOf<Purchase>()

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).build()

        billingClient.queryPurchasesAsync(params) {
                billingResult0, purchasesList0
            ->
            onInAppPurchasesResult(seenPurchasesResult, this, callback, billingResult0, purchasesList0)
        }
    }

    /**
     * Acknowledges the given purchases.
     */
    private fun acknowledgePurchases(purchases: List<Purchase>) {

        // Sends one acknowledgement request per purchase, and each result only reaches
        // onAcknowledged.
        for (purchase in purchases) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()
            billingClient.acknowledgePurchase(params) { onAcknowledged(it) }
        }
    }

    private fun onAcknowledged(billingResult: BillingResult) {
        // Failures are only logged, with nothing retried or reported to the listener.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            ErrorLogger.log("acknowledgePurchasesAsync response is ${billingResult.debugMessage}")
        }
    }

    /**
     * Fallback used when setup fails: adds the SKUs saved on earlier runs to ownedSkus.
     */
    private fun restoreCachedPurchases() {
        val cached = localStore.loadSkus()
        if (cached.isNotEmpty()) {
            ownedSkus.addAll(cached)
        }
    }

    /**
     * Remembers the SKUs of a purchase as owned.
     */
    private fun storePurchase(purchase: Purchase) {
        // Mark the SKUs as owned
        for (sku in purchase.products) {
            ownedSkus.add(sku)
            purchasesBySku[sku] = purchase
        }
    }

    /**
     * @return true if signature is verified or false if signature verification fails.
     */
    private fun verifyPurchase(purchase: Purchase): Boolean {
        // Returns false when the key, data or signature is empty; the key string is decoded again
        // on every call.
        return SignatureVerifier.verifyPurchase(publicKey, purchase.originalJson, purchase.signature)
    }

    /**
     * Returns true when a connection attempt was started and false when the client is already
     * ready; no caller here reads the result.
     */
    private fun startConnection(): Boolean {
        ErrorLogger.log("connectToPlayBillingService")
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * The wrapped purchase is null when no purchase has been processed for this product id.
     */
    private fun wrapProductDetails(productDetails: ProductDetails): ProductDetailsWrapper {
        return ProductDetailsWrapper(productDetails, purchasesBySku[productDetails.productId])
    }

    /**
     * Only subscriptions get a token, the first offer in the list; INAPP products and
     * subscriptions without offers give null.
     */
    private fun getOfferToken(productDetails: ProductDetails): String? {
        var offerToken: String? = null

        if (productDetails.productType == BillingClient.ProductType.SUBS) {
            val offerDetails = productDetails.subscriptionOfferDetails
            if (offerDetails != null) {
                // Pick the first offer
                val someOffer = offerDetails.firstOrNull()
                offerToken = someOffer?.offerToken
            }
        }
        return offerToken
    }

    /**
     * Returns the live set rather than a copy, so callers see later additions and changes they
     * make affect this repository.
     */
    fun getOwnedSkus(): HashSet<String> {
        return ownedSkus
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                ErrorLogger.log("onBillingSetupFinished successfully")

                // Passing the listener as callback makes the result arrive as an OK status instead
                // of onPurchasesLoaded.
                queryPurchases(listener)
            }

            // Billing unavailable reports a fixed message; every other failure code falls to the
            // branch below with a localized message.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                ErrorLogger.log(billingResult.debugMessage)

                restoreCachedPurchases() // fallback
                listener.onStatusChanged(
                    MapSettings.BillingStateResult(
                        MapSettings.BillingStateResult.BillingState.FALLBACK,
                        "Billing unavailable"
                    )
                )
            }
            else -> {
                ErrorLogger.log(billingResult.debugMessage)

                restoreCachedPurchases() // fallback
                listener.onStatusChanged(
                    MapSettings.BillingStateResult(
                        MapSettings.BillingStateResult.BillingState.FALLBACK,
                        application.getString(AppStrings.billingSetupFailed)
                    )
                )
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        ErrorLogger.log("onBillingServiceDisconnected")
        // Reconnects straight away, and a successful reconnect runs setup, and therefore the
        // purchase query, again.
        startConnection()
    }

    /**
     * Receives the results of purchase flows started by launchPurchaseFlow and other purchase
     * updates from the client.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        list: MutableList<Purchase>?
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list with OK is ignored; otherwise the purchases are processed without a
                // callback, so the listener gets onPurchasesLoaded.
                list?.let { purchases ->
                    processPurchases(purchases.toSet())
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                ErrorLogger.log(billingResult.debugMessage)
                // Re-queries existing purchases so the owned item is processed and reported
                // through onPurchasesLoaded.
                queryPurchases()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                startConnection()
            }
            else -> {
                ErrorLogger.log(billingResult.debugMessage)
            }
        }
    }

    /**
     * Builds a flow for a single product; the result of launching is not checked, and the outcome
     * arrives later in onPurchasesUpdated.
     */
    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val productDetailsParamsList =
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .also { builder ->
                        val offerToken = getOfferToken(productDetails)
                        // Without a token nothing is set, as for INAPP products.
                        offerToken?.let { token ->
                            builder.setOfferToken(token)
                        }
                    }
                    .build()
            )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Retrieve the product details for the provided product list
     *
     * @param inAppProducts list of in app product items
     * @param listener the listener that gets informed wether the quering succeeded
     */
    fun queryProductDetails(inAppProducts: List<ProductItem>, listener: ProductDetailsListener) {
        // Purchased and not yet purchased products are queried in two separate requests

        val cleanedProducts = arrayListOf<ProductItem>()
        // Consumable items are left out, so no details are requested for them.
        for (product in inAppProducts) {
            if (product.consumable) continue
            cleanedProducts.add(product)
        }

        // split into purchased and not yet purchased items
        val purchasedProducts = arrayListOf<ProductItem>()
        val notYetPurchased = arrayListOf<ProductItem>()
        for (product in cleanedProducts) {
            // Owned items and unowned items go into two separate requests.
            if (product.isOwned) {
                purchasedProducts.add(product)
            } else {
                notYetPurchased.add(product)
            }
        }

        // query the larger group first
        var products_1 = Pair(purchasedProducts, notYetPurchased)

        // Swaps so the larger group is requested first: with 3 owned and 5 unowned items, the 5
        // unowned go in the first request and the 3 owned in the second; with equal sizes, the
        // owned group goes first.
        if (products_1.second.size > products_1.first.size) {
            products_1 = Pair(
                products_1.second,
                products_1.first
            )
        }

        val products0 = arrayListOf<QueryProductDetailsParams.Product>()
        for (item in products_1.first) {
            products0.add(ProductMapper.toQueryProduct(item))
        }

        val products1 = arrayListOf<QueryProductDetailsParams.Product>()
        for (item in products_1.second) {
            products1.add(ProductMapper.toQueryProduct(item))
        }

        // An exception while building or sending the first request goes to the listener as a
        // message and is logged, so the caller still hears back.
        try {
            val params = QueryProductDetailsParams.newBuilder().setProductList(products0).build()
            billingClient.queryProductDetailsAsync(params) { billingResult0, productDetails0 ->
                onProductDetailsLoaded(this, products1, listener, billingResult0, productDetails0)
            }
        } catch (ise: Exception) {
            listener.onError(ExceptionMessages.messageOf(ise))
            ErrorLogger.logException(ise)
        }
    }

    fun endDataSourceConnections() {
        // Closes the client; the instance stays in the companion object.
        billingClient.endConnection()
        ErrorLogger.log("endDataSourceConnections")


    }
}
