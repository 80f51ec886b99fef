/*
 * Sells a single in-app product, identified by sku, through the Play Billing client and reports
 * the outcome through BillingListener. connect() must run first: it builds the client, registers
 * this object for purchase updates and, once setup returns OK, marks the manager connected and
 * queries already-owned in-app purchases. Both owned purchases and new purchase results pass
 * through handlePurchase. It drops other products, acknowledges unacknowledged purchases and
 * reports success only after acknowledgement. launchPurchaseFlow queries the product details and
 * hands them to startPurchaseFlow, whose result arrives later in onPurchasesUpdated.
 */
package app.quavetro.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class BillingManager(private val callback: BillingListener, private val context: Context, private val sku: String) : PurchasesUpdatedListener {
    /**
     * Assigned in connect(). Calling disconnect or any query before connect throws, because a
     * lateinit property is read before it is set.
     */
    private lateinit var billingClient: BillingClient
    /**
     * True only between an OK setup result and a disconnect or failed setup. It gates both the
     * owned-purchase query and launchPurchaseFlow.
     */
    private var connected = false

    private fun showMessage(msg: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(msg).setNeutralButton("OK", null)
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * A PURCHASED purchase that is not yet acknowledged is acknowledged first, and success is then
     * reported from acknowledgePurchase. An already acknowledged one reports success at once. Any
     * other state, such as pending, is reported as a billing failure.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (!purchase.products.contains(sku)) {
            return
        }
        if (purchase.purchaseState == PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ::acknowledgePurchase)
            } else {
                showMessage("Thank you for upgrading to Premium Version!")
                callback.onPurchaseSuccess()
            }
        } else {
            Log.e("BILLING_LIBRARY_FAILED", "handlePurchase(PurchaseState):" + purchase.purchaseState)
            callback.onBillingFailed()
        }
    }

    /**
     * Completion callback for acknowledgePurchase. Success is reported only when the
     * acknowledgement returns OK.
     */
    private fun acknowledgePurchase(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            showMessage("Thank you for upgrading to Premium Version!")
            callback.onPurchaseSuccess()
        } else {
            Log.e("BILLING_LIBRARY_FAILED", "acknowledgePurchase(ResponseCode):" + billingResult.responseCode)
            callback.onBillingFailed()
        }
    }

    /**
     * Launches the flow only for the detail whose productId equals sku. An OK response whose list
     * has no matching entry launches nothing and reports nothing.
     */
    private fun startPurchaseFlow(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>) {
        if (billingResult.responseCode == BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
            productDetailsList.forEach {
                if (it.productId == sku) {
                    val billingFlowProductDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(it)
                            .build()
                    )
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(billingFlowProductDetailsParamsList)
                        .build()
                    // The context must be an Activity here, otherwise the cast throws.
                    billingClient.launchBillingFlow(context as Activity, billingFlowParams)
                }
            }
        } else {
            Log.e("BILLING_LIBRARY_FAILED", "startPurchase-querySkuDetailsAsync-onSkuDetailsResponse(ResponseCode):" + billingResult.responseCode)
            callback.onBillingFailed()
        }
    }

    /**
     * Restores ownership on each connection: owned in-app purchases go through handlePurchase,
     * which acknowledges them if needed and reports success.
     */
    private fun verifyPreviousPurchases() {
        if (!connected) { // Query for existing purchases
            return
        }
        val purchasesQueryParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP) // setting only inapp
                .build()

        billingClient.queryPurchasesAsync(purchasesQueryParams, ::onPreviousPurchasesQueried)

    }

    private fun onPreviousPurchasesQueried(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            purchases.forEach {
                handlePurchase(it)
            }
        } else {
            Log.e("BILLING_LIBRARY_FAILED", "verifyPreviousPurchased-queryPurchases(ResponseCode):" + billingResult.responseCode)
            callback.onBillingFailed()
        }
    }

    /**
     * An OK code with a null list falls through to the failure branch. ITEM_ALREADY_OWNED is
     * reported as success directly, with no acknowledgement step.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            purchases.forEach {
                handlePurchase(it)
            }
        } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            showMessage("Application upgraded to premium version!")
            callback.onPurchaseSuccess()
        } else {
            Log.e("BILLING_LIBRARY_FAILED", "onPurchasesUpdated(ResponseCode):" + billingResult.responseCode)
            callback.onBillingFailed()
        }
    }

    fun disconnect() {
        if (billingClient.isReady) billingClient.endConnection()
    }

    fun connect() {
        // Every connect call builds a new client, with this object as the listener for purchase
        // results.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // The flag must be set before verifyPreviousPurchases, which returns early
                    // while disconnected.
                    setConnected(true)
                    verifyPreviousPurchases()
                } else {
                    setConnected(false)
                    callback.onBillingFailed()
                    Log.e("BILLING_LIBRARY_FAILED", "onBillingSetupFinished(ResponseCode):" + billingResult.responseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
                // After a disconnect, launchPurchaseFlow shows the toast until a new connect
                // succeeds.
                setConnected(false)
                callback.onBillingFailed()
                Log.e("BILLING_LIBRARY_FAILED", "onBillingServiceDisconnected")
            }
        })
    }

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    /**
     * Asks for details of sku as an in-app product, and startPurchaseFlow continues once they
     * arrive.
     */
    fun launchPurchaseFlow() {
        if (connected) {
            val queryProductDetailsParamsList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductDetailsParamsList)
                .build()

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, ::startPurchaseFlow)
        } else {
            // This also runs before setup finishes. Only a toast is shown, and no failure callback
            // fires.
            Toast.makeText(context, "Looks like Google Billing is not supported on your device.", Toast.LENGTH_SHORT).show()
        }
    }
}
