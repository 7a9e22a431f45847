package ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.fragment.app.DialogFragment
import app.util.ErrorLogger
import com.android.billingclient.api.ProductDetails
import com.miberen.mapapp.IabBillingBase
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ProductDetailsListener
import com.miberen.mapapp.ProductDetailsWrapper
import com.miberen.mapapp.R

/**
 * The Pro upgrade screen: lists the products that enable the Pro version with their store price; a tap
 * on a product not yet bought starts the store's purchase flow. Where the store's billing is not
 * available (no Play Store) or the products cannot be loaded, it says that purchases are unavailable and
 * offers the store page from the argument "market_uri" if there is one.
 */
class UpgradeScreenFragment : DialogFragment() {

    private lateinit var adapter: ArrayAdapter<String>
    private var products: List<ProductDetailsWrapper> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        adapter = ArrayAdapter(act, android.R.layout.simple_list_item_1, ArrayList())
        val builder = AlertDialog.Builder(act).setTitle(R.string.upgrade_title)
            .setNegativeButton(android.R.string.cancel, null)

        val billing = MapAppSpecificsProvider.getInstance(act).getSettings(act.application) as? IabBillingBase
        if (billing == null || !billing.isBillingAvailable(act)) {
            builder.setMessage(R.string.upgrade_unavailable)
            marketUri()?.let { uri -> builder.setPositiveButton(R.string.upgrade_open_store) { _, _ -> openStore(uri) } }
            return builder.create()
        }

        adapter.add(getString(R.string.upgrade_loading))
        builder.setAdapter(adapter) { _, which ->
            val item = products.getOrNull(which) ?: return@setAdapter
            if (item.purchase == null) billing.launchPurchaseFlow(act, item.productDetails)
        }
        billing.queryProductDetails(object : ProductDetailsListener {
            override fun onProductsLoaded(products: List<ProductDetailsWrapper>) {
                act.runOnUiThread { showProducts(products) }
            }

            override fun onError(msg: String) {
                ErrorLogger.i("Upgrade: $msg")
                act.runOnUiThread { showProducts(emptyList()) }
            }
        })
        return builder.create()
    }

    private fun showProducts(loaded: List<ProductDetailsWrapper>) {
        if (!isAdded) return
        products = loaded
        adapter.clear()
        if (loaded.isEmpty()) {
            adapter.add(getString(R.string.upgrade_unavailable))
            return
        }
        adapter.addAll(loaded.map { item ->
            val state = if (item.purchase != null) getString(R.string.upgrade_owned) else price(item.productDetails)
            "${item.productDetails.name}: $state"
        })
    }

    private fun price(details: ProductDetails): String =
        details.oneTimePurchaseOfferDetails?.formattedPrice
            ?: details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
            ?: ""

    @Suppress("DEPRECATION")
    private fun marketUri(): Uri? = arguments?.getParcelable("market_uri")

    private fun openStore(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }
}
