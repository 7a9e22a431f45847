package com.miberen.mapapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity

/** True when every bit of [flag] is set in this value. */
internal fun Int.hasFlag(flag: Int): Boolean = flag != 0 && (this and flag) == flag

/**
 * [MapSettings] whose features come from a store.
 *
 * @param baseFlags features every user has
 * @param extraFlags further features this build grants without a purchase
 * @param purchasableFlags features that can be bought
 */
abstract class BaseBilling(
    private val baseFlags: Int,
    private val extraFlags: Int,
    private val purchasableFlags: Int
) : MapSettings() {

    override fun isFeatureSupported(ctx: Context, flag: Int): Boolean = (baseFlags or extraFlags).hasFlag(flag)

    override fun isFlagSupported(ctx: Context, flags: Int): Boolean = purchasableFlags.hasFlag(flags)

    override fun installModule(act: FragmentActivity, flags: Int) {
        if (isFlagSupported(act, flags)) showUpgradeDialog(act, null)
    }

    /** Opens the app's page in the store; without a store app the upgrade dialog is shown instead. */
    fun openStore(activity: FragmentActivity, uri: Uri?) {
        if (uri != null) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                return
            } catch (e: ActivityNotFoundException) {
                // no store app on this device
            }
        }
        showUpgradeDialog(activity, uri)
    }

    /** The owned product that enables the Pro version, null when none is owned. */
    var ownedProSku: String? = null
        private set

    protected fun applyOwnedProSku(sku: String?) {
        ownedProSku = sku
    }

    /** One line for the About screen: store, billing availability and licence status. */
    fun getBillingInfo(ctx: Context): String {
        val info = ctx.getString(
            R.string.start_billing_info,
            AppStore.getStoreType().label,
            ctx.getString(if (isBillingAvailable(ctx)) R.string.start_billing_available else R.string.start_billing_unavailable),
            getStatusText(ctx)
        )
        return ownedProSku?.let { "$info ($it)" } ?: info
    }
}
