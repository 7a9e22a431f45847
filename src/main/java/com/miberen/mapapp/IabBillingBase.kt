/*
 * Tracks which feature flags the user has bought through Google Play and derives a Pro or Free
 * status from them. Each SKU in sku2fts carries a flag bitmask, and owned SKUs are OR-ed into
 * purchasedFlags. Owned SKUs are read when the BillingRepository reports its initial status, and
 * purchases are read when it reports loaded purchases. initialize must run first, since
 * launchPurchaseFlow and queryProductDetails do nothing without a repository. The Pro status
 * depends on flag 256 once a non-error init result exists, and on the local purchase store
 * otherwise.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.FragmentActivity
import app.util.ErrorLogger
import app.util.FragmentNavigator
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import ui.UpgradeScreenFragment as UpgradeFragment

/**
 * Base implementation for in-app billing with the Google Play BillingClient library.
 */
abstract class IabBillingBase protected constructor(
        application: Application,
        /**
         * Public key of the app for Google Play billing.
         */
        private val googlePBKey: String,
        baseFlags: Int,
        extraFlags: Int,
        otherFlags: Int,
        /**
         * Mapping sku to flag(s).
         */
        private val sku2fts: HashMap<ProductItem, Int>,
        private val proVersionEnablingInAppProducts: List<ProductItem>) : BaseBilling(baseFlags, extraFlags, otherFlags), BillingRepository.PurchaseListener {

    /**
     * Stores the listener from the most recent initialize call that built the repository; a later
     * call replaces it, so only that caller is told when setup finishes.
     */
    private var initListener: MapSettings.BillingListener? = null
    private var initResult: MapSettings.BillingStateResult? = null

    private val appContext: Context = application.applicationContext

    /**
     * Mapping flag to sku.
     */
    private val flagToSku = SparseArray<String>()

    private var status = MapSettings.Status.Pending

    private var purchasedFlags: Int = 0

    private var iabRepository: BillingRepository? = null

    /**
     * Links every known flag found in a SKU's mask to that SKU. When two SKUs share a flag, the
     * SKU visited last in the HashMap wins.
     */
    init {
        val it = sku2fts.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val sku = entry.key.sku
            val flagsForSKU = entry.value

            for (knownFlag in knownFlags) {
                if (flagsForSKU.hasFlag(knownFlag)) {
                    flagToSku.put(Integer.valueOf(knownFlag), sku)
                }
            }
        }
    }

    /**
     * Flags only accumulate and are never cleared here. An unknown SKU maps to 0 and leaves them
     * unchanged. For example, purchasedFlags 2 plus a SKU mapped to 260 gives 262, and listeners
     * receive the old value 2 and the new value 262.
     */
    override fun onPurchasesLoaded(purchases: Set<Purchase>) {
        ErrorLogger.i("GoogleIABfm#newPurchase ${purchases.size}")
        val oldFlags = purchasedFlags

        for (purchase in purchases) {
            purchase.products.forEach {
                purchasedFlags = purchasedFlags.or(getFlagForSku(it))
            }
        }

        status = if (isProEnabled(appContext)) {
            MapSettings.Status.Pro
        } else MapSettings.Status.Free

        val listeners = changeListeners()
        listeners.forEach {
            it.onFlagsChanged(oldFlags, purchasedFlags)
        }
    }

    override fun onStatusChanged(initResult: MapSettings.BillingStateResult) {
        ErrorLogger.i("GoogleIABfm#iabRepoInitFinished $initResult")
        val ownedSkus = iabRepository?.getOwnedSkus()
        if (ownedSkus != null && ownedSkus.isNotEmpty()) {
            ownedSkus.forEach {
                purchasedFlags = purchasedFlags.or(getFlagForSku(it))
            }
        }

        // The result is stored before the status is computed, because isProEnabled reads
        // initResult to choose between purchased flags and the local store.
        this.initResult = initResult
        status = if (isProEnabled(appContext)) {
            MapSettings.Status.Pro
        } else MapSettings.Status.Free

        // Passes the first owned, non-consumable Pro product that appears in the repository's
        // owned SKUs, or null if there is none.
        proVersionEnablingInAppProducts.filter {
            it.isOwned && !it.consumable
        }.firstOrNull {
            ownedSkus != null && ownedSkus.contains(it.sku)
        }.also {
            applyOwnedProSku(it?.sku)
        }

        initListener?.onInitialized(initResult)
    }

    /**
     * Returns -1 unless a subclass overrides it.
     */
    open fun getSkuFlags(ctx: Context, sku: String): Int {
        return -1
    }

    override fun isFeatureSupported(ctx: Context, flag: Int): Boolean {
        return super.isFeatureSupported(ctx, flag) || purchasedFlags.hasFlag(flag)
    }

    /**
     * True only when some service in the com.android.vending package answers the billing bind
     * intent; an empty match list means billing is unavailable.
     */
    override fun isBillingAvailable(ctx: Context): Boolean {
        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.setPackage("com.android.vending")

        val resolveInfoList = ctx.packageManager.queryIntentServices(serviceIntent, 0)
        return !resolveInfoList.isEmpty()
    }

    override fun isProEnabled(ctx: Context): Boolean {
        return initResult?.let {
            if (it.kind != MapSettings.BillingStateResult.BillingState.ERROR) {
                isFeatureSupported(ctx, 256)

            } else {
                LocalPurchaseStore.getInstance(ctx).hasProPurchase()
            }
        } ?: LocalPurchaseStore.getInstance(ctx).hasProPurchase()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        iabRepository?.endDataSourceConnections()
    }

    /**
     * The request code is not used; this behaves the same as showUpgradeDialog.
     */
    override fun upgradeWithRequest(act: FragmentActivity, requestCode: Int, uri: Uri?) {
        showUpgradeDialog(act, uri)
    }

    /**
     * The market URI is attached as the "market_uri" argument only when it is non-null.
     */
    override fun showUpgradeDialog(act: FragmentActivity, uri: Uri?) {
        val fragment = UpgradeFragment()
        if (uri != null) {
            val args = Bundle()
            args.putParcelable("market_uri", uri)
            fragment.arguments = args
        }

        FragmentNavigator.showFragment(act, fragment)
    }

    @Synchronized
    private fun initRepository(application: Application, publicKey: String, listener: MapSettings.BillingListener?) {
        initListener = listener
        iabRepository = BillingRepository.getOrCreate(application, publicKey, this)
    }

    /**
     * initResult is read before taking the lock. The repository is (re)obtained while no result
     * exists yet. Once both a repository and a result exist, the listener is answered at once with
     * the cached result.
     */
    override fun initialize(application: Application, listener: MapSettings.BillingListener?) {
        val tmpInitResult: MapSettings.BillingStateResult? = initResult
        synchronized(this) {
            if (iabRepository == null || tmpInitResult == null) {
                initRepository(application, googlePBKey, listener)
            } else {
                if (tmpInitResult != null) {
                    listener?.onInitialized(tmpInitResult)
                }
            }
        }
    }

    /**
     * Returns the flag for a given sku.
     *
     * @param sku the sku
     * @return the flags
     */
    private fun getFlagForSku(sku: String): Int {
        // Linear scan that returns the mask of the first product whose sku matches, or 0 when no
        // product matches.
        val it = sku2fts.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.key.sku == sku) {
                return entry.value
            }
        }
        return 0
    }

    fun launchPurchaseFlow(ctx: FragmentActivity, productDetails: ProductDetails) {
        iabRepository?.launchPurchaseFlow(ctx, productDetails)
    }

    /**
     * Query the sku detail information from Google Play.
     *
     * @param listener the listener for callback
     */
    fun queryProductDetails(listener: ProductDetailsListener) {
        // Reports an error to the listener instead of querying when initialize has not yet created
        // a repository.
        iabRepository?.let {
            it.queryProductDetails(proVersionEnablingInAppProducts, listener)
        } ?: listener.onError("iab repository is null")
    }

    companion object {

        /**
         * Known feature flags.
         */
        private val knownFlags = listOf(2, 4, 64, 1024, 1, 16, 32, 8, 256, 128, 512, 32768)
    }

}
